package com.seldador.desktop.ui

import androidx.compose.ui.focus.FocusRequester

// Requests focus for the selectable text, ignoring any failure to do so.
internal fun requestSelectFocus(selectFocus: FocusRequester) {
    // requestFocus throws when the requester is not yet attached to a focusable modifier.
    runCatching { selectFocus.requestFocus() }
}
