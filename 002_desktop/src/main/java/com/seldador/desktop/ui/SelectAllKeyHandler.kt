package com.seldador.desktop.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Handles the Ctrl+A shortcut in the result pane.
internal class SelectAllKeyHandler(
    private val boxScope: BoxScope,
    private val selectAllHandle: SelectAllHandle,
    private val selectFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one press selects once and the release does nothing.
        if (event.type != KeyEventType.KeyDown) return false
        // Any other key, or A without Ctrl, returns false so other handlers still see it.
        if (!event.isCtrlPressed || event.key != Key.A) return false
        // Move focus to the selectable text first; a failed request is ignored.
        boxScope.runCatching { selectFocus.requestFocus() }
        // The handle's result decides whether the event is consumed.
        return selectAllHandle.selectAll()
    }
}

/** The Ctrl+A handler for a panel inside this box: focuses [selectFocus], then selects all through [handle]. */
internal fun BoxScope.selectAllKeyHandler(handle: SelectAllHandle, selectFocus: FocusRequester): (KeyEvent) -> Boolean =
    SelectAllKeyHandler(this, handle, selectFocus)
