/*
 * Named platform sets for a rule's platforms.
 */
package com.seldador.core.rules

import com.seldador.core.model.Platform

/** Platform sets the rules share. */
object Platforms {
    /** Written for desktop computers only. */
    val DESKTOP_ONLY: Set<Platform> = setOf(Platform.DESKTOP)
}
