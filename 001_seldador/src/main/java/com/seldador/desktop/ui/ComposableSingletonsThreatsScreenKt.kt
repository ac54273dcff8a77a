/*
 * Defines one column-scoped composable lambda, created once as a top-level value, that always
 * renders the same single notice.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Panel content shown when the scan did not finish and totals are withheld.
internal val threatsNoticeLambda: @Composable ColumnScope.() -> Unit = @Composable {
	// The wording is fixed, so it carries no counts or details about the scan.
	Notice(text = "Totals are withheld — the scan did not finish. The findings are still listed below; a partial scan is a partial view, not a clean bill of health.")
}
