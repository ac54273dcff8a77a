package com.seldador.core.model

/**
 * One guard-mode bot's current state.
 */
data class GuardedBot(
    val name: String,
    val mode: String,
    val lastSeen: String?,
    val blockedLast7Days: Int,
    val flaggedLast7Days: Int,
    val logBrokenAtLine: Int,
    val guardVersion: String?,
    val program: String?,
    val detector: String? = null,
    /** Catch rate from the bot's own self-test. */
    val selfTestCatchRate: Double? = null,
    /** False-alarm rate from the bot's own self-test. */
    val selfTestFalseAlarmRate: Double? = null,
    val selfTestTime: String? = null,
    val toolsChanged: Int = 0,
    val toolsPoisoned: Int = 0,
    val toolPolicy: Boolean = false
)
