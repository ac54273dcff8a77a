/*
 * Holds a fix's UI state: running under its fix id, or done with its result.
 */
package com.seldador.desktop.ui

import com.seldador.desktop.remediate.FixResult

sealed interface FixUiState {
    data class Running(val fixId: String) : FixUiState
    data class Done(val result: FixResult) : FixUiState
}
