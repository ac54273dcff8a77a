package com.seldador.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import com.seldador.core.model.Severity

private val LightColors = SeldadorColors(
    paper = SeldadorTokens.Light.paper,
    surface = SeldadorTokens.Light.surface,
    surfaceSunk = SeldadorTokens.Light.surfaceSunk,
    ink = SeldadorTokens.Light.ink,
    inkMuted = SeldadorTokens.Light.inkMuted,
    inkFaint = SeldadorTokens.Light.inkFaint,
    rule = SeldadorTokens.Light.hairline,
    kelp = SeldadorTokens.Brand.kelp,
    kelpTint = SeldadorTokens.Brand.kelpTint,
    critical = SeldadorTokens.Severity.critical,
    high = SeldadorTokens.Severity.high,
    medium = SeldadorTokens.Severity.medium,
    low = SeldadorTokens.Severity.low,
    info = SeldadorTokens.Severity.info,
    pass = SeldadorTokens.Severity.pass,
    notChecked = SeldadorTokens.Severity.notChecked,
    focusRing = SeldadorTokens.Light.focus,
    trackMuted = SeldadorTokens.Light.trackMuted,
    isDark = false,
)

private val DarkColors = SeldadorColors(
    paper = SeldadorTokens.Dark.paper,
    surface = SeldadorTokens.Dark.surface,
    surfaceSunk = SeldadorTokens.Dark.surfaceSunk,
    ink = SeldadorTokens.Dark.ink,
    inkMuted = SeldadorTokens.Dark.inkMuted,
    inkFaint = SeldadorTokens.Dark.inkFaint,
    rule = SeldadorTokens.Dark.hairline,
    // On dark surfaces the brand kelp reuses the on-dark pass colour.
    kelp = SeldadorTokens.Severity.passOnDark,
    kelpTint = SeldadorTokens.Dark.kelpTint,
    critical = SeldadorTokens.Severity.criticalOnDark,
    high = SeldadorTokens.Severity.highOnDark,
    medium = SeldadorTokens.Severity.mediumOnDark,
    low = SeldadorTokens.Severity.lowOnDark,
    info = SeldadorTokens.Severity.infoOnDark,
    pass = SeldadorTokens.Severity.passOnDark,
    notChecked = SeldadorTokens.Severity.notCheckedOnDark,
    focusRing = SeldadorTokens.Dark.focus,
    trackMuted = SeldadorTokens.Dark.trackMuted,
    isDark = true,
)

/** Access the active [SeldadorColors] palette; defaults to the light palette. */
val LocalSeldadorColors = staticCompositionLocalOf { LightColors }

/** The active theme values, read as `SeldadorTheme.colors` beside the [SeldadorTheme] root. */
object SeldadorTheme {
    val colors: SeldadorColors
        @Composable
        get() = LocalSeldadorColors.current
}

// --- Typography -------------------------------------------------------------
// Hanken Grotesk drives the product UI; IBM Plex Mono is used for ledger data and small labels.

/** Hanken Grotesk, falling back to the default family if the fonts can't be loaded. */
private val BrandFace: FontFamily =
    runCatching {
        // A throw while building any entry drops the whole family to FontFamily.Default. One
        // missing weight file costs every weight, not just that one.
        FontFamily(
            Font("fonts/HankenGrotesk-Regular.ttf", FontWeight.Normal),
            Font("fonts/HankenGrotesk-Medium.ttf", FontWeight.Medium),
            Font("fonts/HankenGrotesk-SemiBold.ttf", FontWeight.SemiBold),
            Font("fonts/HankenGrotesk-Bold.ttf", FontWeight.Bold),
            Font("fonts/HankenGrotesk-ExtraBold.ttf", FontWeight.ExtraBold),
        )
    }.getOrElse { FontFamily.Default }

/**
 * This alias is used only by displayLarge, headlineMedium and titleLarge, so pointing it elsewhere
 * restyles just those three slots.
 */
private val DisplayFace: FontFamily = BrandFace

/** IBM Plex Mono, falling back to the system monospace family if the fonts can't be loaded. */
private val MonoFace: FontFamily =
    runCatching {
        // IBM Plex Mono has no Medium file here, so the SemiBold file is mapped to both weights.
        // LedgerNumberStyle asks for FontWeight.Medium and is therefore drawn from the SemiBold
        // file.
        FontFamily(
            Font("fonts/IBMPlexMono-Regular.ttf", FontWeight.Normal),
            Font("fonts/IBMPlexMono-SemiBold.ttf", FontWeight.Medium),
            Font("fonts/IBMPlexMono-SemiBold.ttf", FontWeight.SemiBold),
        )
    }.getOrElse { FontFamily.Monospace }

/**
 * Only the family is replaced; size, weight, line height and spacing stay as in the receiver.
 */
private fun TextStyle.branded(): TextStyle = copy(fontFamily = BrandFace)

/** Type scale built from the token sizes; monospace reserved for mono-accent labels. */
private val SeldadorTypography: Typography =
    Typography().run {
        // Each slot of Material's default scale is branded first, then only seven slots are
        // overridden. The other eight keep Material's default sizes, weights and spacing in the
        // brand face.
        Typography(
            displayLarge = displayLarge.branded(),
            displayMedium = displayMedium.branded(),
            displaySmall = displaySmall.branded(),
            headlineLarge = headlineLarge.branded(),
            headlineMedium = headlineMedium.branded(),
            headlineSmall = headlineSmall.branded(),
            titleLarge = titleLarge.branded(),
            titleMedium = titleMedium.branded(),
            titleSmall = titleSmall.branded(),
            bodyLarge = bodyLarge.branded(),
            bodyMedium = bodyMedium.branded(),
            bodySmall = bodySmall.branded(),
            labelLarge = labelLarge.branded(),
            labelMedium = labelMedium.branded(),
            labelSmall = labelSmall.branded(),
        ).let { base ->
            base.copy(
                displayLarge = base.displayLarge.copy(
                    fontSize = SeldadorTokens.TypeScale.scoreDesktop,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = DisplayFace,
                    fontFeatureSettings = "tnum, lnum",
                    letterSpacing = (-0.03).sp,
                    lineHeight = SeldadorTokens.TypeScale.scoreDesktop,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.None,
                    ),
                ),
                headlineMedium = base.headlineMedium.copy(
                    fontSize = SeldadorTokens.TypeScale.title1,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = DisplayFace,
                    letterSpacing = (-0.02).sp,
                ),
                titleLarge = base.titleLarge.copy(
                    fontSize = SeldadorTokens.TypeScale.title3,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = DisplayFace,
                    letterSpacing = (-0.01).sp,
                ),
                titleMedium = base.titleMedium.copy(
                    fontSize = SeldadorTokens.TypeScale.callout,
                    fontWeight = FontWeight.SemiBold,
                ),
                bodyLarge = base.bodyLarge.copy(
                    fontSize = SeldadorTokens.TypeScale.body,
                    lineHeight = 24.sp,
                ),
                bodyMedium = base.bodyMedium.copy(
                    fontSize = SeldadorTokens.TypeScale.footnote,
                    lineHeight = 20.sp,
                ),
                labelSmall = base.labelSmall.copy(
                    fontSize = SeldadorTokens.TypeScale.caption,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MonoFace,
                    letterSpacing = 1.4.sp,
                ),
            )
        }
    }

/**
 * Text label for a severity, meant to be paired with [severityGlyph] so severity
 * is never shown by colour alone. Values match core.model.Severity's enum names.
 */
fun severityLabel(severity: Severity): String =
    when (severity) {
        // The when has no else branch, so adding a Severity constant fails to compile here and in
        // severityGlyph until both get a label and a glyph.
        Severity.CRITICAL -> "CRITICAL"
        Severity.HIGH -> "HIGH"
        Severity.MEDIUM -> "MEDIUM"
        Severity.LOW -> "LOW"
        Severity.INFO -> "INFO"
    }

/** Shape glyph paired with each severity so it stays legible without colour. */
fun severityGlyph(severity: Severity): String =
    when (severity) {
        Severity.CRITICAL -> "◆"
        Severity.HIGH -> "▲"
        Severity.MEDIUM -> "■"
        Severity.LOW -> "●"
        Severity.INFO -> "○"
    }

/**
 * The Seldador design system root. Provides both the [SeldadorColors] palette
 * and a matching Material 3 [MaterialTheme] so stock components fall back onto the
 * brand. Follows the system light/dark setting by default.
 */
@Composable
fun SeldadorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // One palette feeds both LocalSeldadorColors and the Material scheme, so custom and stock
    // components always agree on light or dark.
    val colors = if (darkTheme) DarkColors else LightColors

    val scheme =
        if (darkTheme) {
            // The dark scheme puts text on primary in the dark paper colour, while the light
            // scheme uses white. Each is meant to contrast with that mode's kelp.
            darkColorScheme(
                primary = colors.kelp,
                onPrimary = colors.paper,
                background = colors.paper,
                onBackground = colors.ink,
                surface = colors.surface,
                onSurface = colors.ink,
                error = colors.critical,
            )
        } else {
            lightColorScheme(
                primary = colors.kelp,
                onPrimary = androidx.compose.ui.graphics.Color.White,
                background = colors.paper,
                onBackground = colors.ink,
                surface = colors.surface,
                onSurface = colors.ink,
                error = colors.critical,
            )
        }

    // LocalSeldadorColors is static, so switching darkTheme recomposes the whole content tree
    // rather than tracking individual reads. Outside this provider, readers get LightColors.
    CompositionLocalProvider(LocalSeldadorColors provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            typography = SeldadorTypography,
            content = content,
        )
    }
}

/**
 * Pre-composed style for ledger numbers: the body style set in tabular,
 * lining Mono figures.
 */
val LedgerNumberStyle: TextStyle
    @Composable
    get() =
        MaterialTheme.typography.bodyLarge.copy(
            fontWeight = FontWeight.Medium,
            fontFamily = MonoFace,
            fontFeatureSettings = "tnum, lnum",
            letterSpacing = 0.sp,
        )

/** Named text roles: a tile title and the caption beneath it. */
object SeldadorType {
    val Title: TextStyle
        @Composable
        get() = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)

    val Caption: TextStyle
        @Composable
        get() = MaterialTheme.typography.bodySmall.copy(fontSize = SeldadorTokens.TypeScale.caption)
}
