package com.seldador.desktop.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Seldador design tokens for the desktop UI: colors, severity palette, spacing,
 * radii, type scale, elevation and motion.
 */
object SeldadorTokens {

    /** Universal minimum touch target. */
    val MinTouchTarget: Dp = 48.dp

    /**
     * Pointer-only minimum for secondary click targets. [MinTouchTarget] stays the
     * floor for every primary control.
     */
    val MinPointerTarget: Dp = 32.dp

    /** Light surfaces & ink. */
    object Light {
        /**
         * Light and Dark swap paper and ink: Light.paper is Dark.ink and Light.ink is Dark.paper.
         */
        val paper = Color(0xFFFBFAF6)
        val surface = Color(0xFFFFFFFF)
        val surfaceSunk = Color(0xFFF1EFEA)
        val ink = Color(0xFF17191B)
        val inkMuted = Color(0xFF3A3F3D)
        val inkFaint = Color(0xFF5A6260)
        val hairline = Color(0xFFDFDBD2)
        /**
         * Same value as Brand.kelp and Severity.pass; Dark.focus likewise equals
         * Severity.passOnDark.
         */
        val focus = Color(0xFF0F4D3F)
        val trackMuted = Color(0xFF7D827F)
    }

    /** Dark surfaces & ink. */
    object Dark {
        val paper = Color(0xFF17191B)
        val surface = Color(0xFF202326)
        val surfaceSunk = Color(0xFF121416)
        val ink = Color(0xFFFBFAF6)
        val inkMuted = Color(0xFFB9C4BF)
        val inkFaint = Color(0xFF939D99)
        val hairline = Color(0xFF2E3234)
        val focus = Color(0xFF5FBFA3)
        val trackMuted = Color(0xFF6E7573)

        // Kelp tonal tint for dark surfaces.
        val kelpTint = Color(0xFF153129)
    }

    /** Severity ramp, each with a variant for dark surfaces. */
    object Severity {
        /**
         * Pick the OnDark variant on dark surfaces. Pair every color with its label, because
         * several colors sit close together.
         */
        val critical = Color(0xFF8C2F1F); val criticalOnDark = Color(0xFFF0907E)
        /** Text label for the severity, so meaning never rests on color alone. */
        const val CRITICAL_LABEL = "CRITICAL"
        val high = Color(0xFFA8541C); val highOnDark = Color(0xFFF0A467)
        const val HIGH_LABEL = "HIGH"
        val medium = Color(0xFF7A6410); val mediumOnDark = Color(0xFFD9BC4B)
        const val MEDIUM_LABEL = "MEDIUM"
        val low = Color(0xFF4A5568); val lowOnDark = Color(0xFFA3B0C4)
        const val LOW_LABEL = "LOW"
        val info = Color(0xFF3E4A56); val infoOnDark = Color(0xFF9FB0BF)
        const val INFO_LABEL = "INFO"
        val pass = Color(0xFF0F4D3F); val passOnDark = Color(0xFF5FBFA3)
        const val PASS_LABEL = "PASSED"
        /**
         * Same value as Light.inkMuted.
         */
        val notChecked = Color(0xFF3A3F3D); val notCheckedOnDark = Color(0xFFC9D2CE)
        const val NOTCHECKED_LABEL = "NOT CHECKABLE"
    }

    /** Brand accent — Kelp green. */
    object Brand {
        val kelp = Color(0xFF0F4D3F)
        /** Kelp Deep, a deeper Kelp for worn accents. */
        val kelpDeep = Color(0xFF0A3A2F)
        /** Light Kelp body tint. */
        val kelpTint = Color(0xFFE7F0EC)
    }

    /** Spacing scale. */
    object Space {
        /**
         * Every step is a multiple of 4dp. s6 equals MinPointerTarget (32dp) and s7 equals
         * MinTouchTarget (48dp).
         */
        val s0 = 0.dp; val s1 = 4.dp; val s2 = 8.dp; val s3 = 12.dp
        val s4 = 16.dp; val s5 = 24.dp; val s6 = 32.dp; val s7 = 48.dp
        val s8 = 64.dp; val s9 = 96.dp; val s10 = 128.dp
    }

    /**
     * Corner radii. `shellPad` is the gap inside a shell; an interior card radius
     * sits inside its shell's radius.
     */
    object Radius {
        /**
         * sm and md are both 2dp, and lg, xl and shell are all 8dp. An interior card inset by
         * shellPad takes 8 − 6 = 2dp, which is core.
         */
        val sm = 2.dp
        val md = 2.dp
        val lg = 8.dp
        val xl = 8.dp
        val shell = 8.dp
        /** The lead gap inside a shell. */
        val shellPad = 6.dp
        val core = 2.dp
        /**
         * Far larger than half of any control height, so the ends round fully.
         */
        val pill = 999.dp
    }

    /** Type scale in sp. */
    object TypeScale {
        /**
         * Steps grow by about 1.2. For example, 16 × 1.2 = 19.2, 19.2 × 1.2 ≈ 23.0 and 16 / 1.2 ≈
         * 13.3. display is about title1 × 1.2³, and scoreDesktop is 82.6 × 1.2 ≈ 99.1.
         */
        val caption = 11.1.sp
        val footnote = 13.3.sp
        val body = 16.0.sp
        val callout = 19.2.sp
        val title3 = 23.0.sp
        val title2 = 27.6.sp
        val title1 = 33.2.sp
        val display = 57.3.sp
        val score = 82.6.sp
        /** Score-ring number on desktop; `score` stays for the phone tier. */
        val scoreDesktop = 99.1.sp
    }

    /** A shadow: elevation plus ambient and spot colors. */
    data class ShadowSpec(val dp: Dp, val ambient: Color, val spot: Color)

    /** Elevation & depth — tinted dual-shadow stack. */
    object Elevation {
        /** Resting surfaces. */
        val rest = ShadowSpec(dp = 10.dp, ambient = Color(0x0F0B0D0C), spot = Color(0x1F0B0D0C))

        /** Raised: task cards, score ring, grade pill. */
        val raised = ShadowSpec(dp = 20.dp, ambient = Color(0x140B0D0C), spot = Color(0x2E0B0D0C))

        /** Floating: active toasts, drag states. */
        val float = ShadowSpec(dp = 32.dp, ambient = Color(0x1A0B0D0C), spot = Color(0x380B0D0C))

        /** Flat: records. */
        val none = ShadowSpec(0.dp, Color.Transparent, Color.Transparent)

        // White inner-top highlights for dark and light surfaces.
        val innerTopDark = Color(0x0FFFFFFF)          // ~6% inner light
        val innerTopLight = Color(0xA6FFFFFF)         // 65% bright inner pill
    }

    /** Durations in milliseconds and the signature easing curve; reduced motion is ~0. */
    object Motion {
        const val FAST_MS = 160
        const val BASE_MS = 240
        const val SLOW_MS = 700
        const val REDUCED_MS = 1
        /**
         * A cubic Bézier, not a physics spring. Neither control point has a y above 1, so the
         * curve never overshoots.
         */
        val SPRING: CubicBezierEasing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)
    }
}
