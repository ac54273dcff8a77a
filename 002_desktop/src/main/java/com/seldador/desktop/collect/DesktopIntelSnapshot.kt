package com.seldador.desktop.collect

/**
 * The cataloged surfaces the checks consume, resolved to injected
 * predicates. `null` predicates mean "no corpus loaded", and each check
 * degrades on that alone.
 */
data class DesktopIntelSnapshot(
    val builtOn: String?,
    val stalenessDays: Int?,
    val isKnownMalware: ((String) -> Boolean)? = null,
    /** Membership test for known-vulnerable kernel-driver hashes. */
    val isVulnerableDriver: ((String) -> Boolean)? = null,
)
