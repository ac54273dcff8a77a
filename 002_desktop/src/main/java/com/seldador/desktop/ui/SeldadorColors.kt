package com.seldador.desktop.ui

import androidx.compose.ui.graphics.Color

import com.seldador.core.model.Severity

/**
 * Colour tokens of the Seldador theme.
 */
data class SeldadorColors(
    val paper: Color,
    val surface: Color,
    val surfaceSunk: Color,
    val ink: Color,
    val inkMuted: Color,
    val inkFaint: Color,
    val rule: Color,
    val kelp: Color,
    val kelpTint: Color,
    val critical: Color,
    val high: Color,
    val medium: Color,
    val low: Color,
    val info: Color,
    val pass: Color,
    val notChecked: Color,
    val focusRing: Color,
    val trackMuted: Color,
    val isDark: Boolean,
) {
    /** Maps a [Severity] to its colour. */
    fun forSeverity(severity: Severity): Color = when (severity) {
        // With no else branch, adding a Severity value will not compile until it gets a colour
        // here. pass and notChecked are never returned by this mapping.
        Severity.CRITICAL -> critical
        Severity.HIGH -> high
        Severity.MEDIUM -> medium
        Severity.LOW -> low
        Severity.INFO -> info
    }

    /** Secondary text; the same ink as [inkMuted]. */
    val textSecondary: Color get() = inkMuted

    /** A capped deduction: the high-severity tone, matching the ember end of its bar. */
    val ember: Color get() = high

    /** Fixed stops of the deduction-bar gradients, readable on light and dark surfaces. */
    companion object {
        val GradMintA = SeldadorTokens.Severity.passOnDark
        val GradEmberA = SeldadorTokens.Severity.highOnDark
        val GradEmberB = SeldadorTokens.Severity.high
    }
}
