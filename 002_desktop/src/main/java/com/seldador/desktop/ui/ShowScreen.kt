package com.seldador.desktop.ui

import com.seldador.desktop.AppState
import com.seldador.desktop.Screen

// Navigates the app to the given screen.
internal class ShowScreen(
    private val appState: AppState,
) : (Screen) -> Unit {
    /**
     * Implementing the function type lets this object be passed wherever a (Screen) -> Unit
     * callback is expected.
     */
    override fun invoke(screen: Screen) {
        appState.show(screen)
    }
}
