package com.seldador.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.SideEffect

/**
 * Resolved once; null when the internal getter is absent, so every capture then stores null.
 */
private val localRegistrar: CompositionLocal<Any?>? = runCatching {
    Class.forName("androidx.compose.foundation.text.selection.SelectionRegistrarKt")
        .getMethod("getLocalSelectionRegistrar")
        .invoke(null) as CompositionLocal<Any?>
}.getOrNull()

/** Reads Compose's internal `LocalSelectionRegistrar` (reached via [localRegistrar]'s reflection)
 *  into [handle] after every recomposition. If the local cannot be resolved, the handle keeps a
 *  `null` registrar and [SelectAllHandle.selectAll] returns `false`. */
@Composable
fun CaptureSelectionRegistrar(handle: SelectAllHandle) {
    val registrar = localRegistrar?.current
    // SideEffect writes the handle only after a composition succeeds.
    SideEffect { handle.registrar = registrar }
}
