package com.seldador.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.seldador.desktop.ui.SeldadorApp
import com.seldador.desktop.ui.SeldadorTheme
import java.awt.Dimension

/**
 * The application's content: one window holding the app, with the live monitor stopped before the
 * application exits.
 */
internal val seldadorApplication: @Composable ApplicationScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    val state = remember { AppState(scope) }

    // Taskbar and title-bar icon.
    val taskbarIcon = painterResource("seldador-icon-512.png")

    val windowState = rememberWindowState(position = WindowPosition(Alignment.Center), size = defaultWindowSize())
    Window(
        onCloseRequest = { state.live.stop(); exitApplication() }, state = windowState,
        title = "Seldador",
        icon = taskbarIcon,
    ) {
        // AWT minimum size, applied on every composition of the window content.
        window.minimumSize = Dimension(880, 620)

        // Reading settings here means a theme or text-scale change recomposes the whole window
        // content.
        val persisted by state.settings.collectAsState()
        val dark = when (persisted.theme) {
            // SYSTEM follows the operating system's dark mode, re-read on each composition rather
            // than fixed at launch.
            Settings.ThemeChoice.SYSTEM -> isSystemInDarkTheme(); Settings.ThemeChoice.LIGHT -> false; Settings.ThemeChoice.DARK -> true
        }
        // The text scale replaces the platform font scale instead of multiplying it. With
        // textScale 1.25, 14.sp text renders at 17.5 dp while dp layout sizes stay the same.
        SeldadorTheme(dark = dark) {
            // The user's text scale replaces the font scale while keeping the screen density.
            CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, persisted.textScale)) {
                SeldadorApp(state)
            }
        }
    }
}
