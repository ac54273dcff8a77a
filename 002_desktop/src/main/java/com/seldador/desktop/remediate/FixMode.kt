package com.seldador.desktop.remediate

/**
 * Only GUIDED lets an irreversible Fix omit notReversibleWhy.
 */
enum class FixMode {
    /** The engine runs the fix's script. */
    AUTOMATIC,
    /** The user performs the change themselves. */
    GUIDED,
}
