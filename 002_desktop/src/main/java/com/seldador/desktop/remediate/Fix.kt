package com.seldador.desktop.remediate

/**
 * The written recipe. Deliberately simple: the platform-specific parts are
 * callbacks.
 *
 * Constraints checked on construction:
 *   - [id] must be kebab-case.
 *   - An irreversible fix must say what will not be undone
 *     ([notReversibleWhy]), unless it is [FixMode.GUIDED].
 */
class Fix(
    val id: String,
    val ruleId: String,
    val title: String,
    /** One calm line: what actually changes on the machine. */
    val whatChanges: String,
    /** Subjects this fix is limited to. Null = any subject of the rule. */
    val subjects: Set<String>? = null,
    /** What you now lose, trade away, or might notice. Null = nothing. */
    val sideEffects: String? = null,
    val mode: FixMode = FixMode.AUTOMATIC,
    /** Script name for the engine; defaults to [id]. */
    val script: String = id,
    val needsAdmin: (Target) -> Boolean = { true },
    val reversible: Boolean = true,
    val notReversibleWhy: String? = null,
    val needsRestart: Boolean = false,
    val timeoutSeconds: Long = 120,
    /** Precise per-target gate; a gate that throws counts as not applying. */
    val applies: (Target) -> Boolean = { true },
    /** Expected after-values the script reads back; empty = nothing to confirm. */
    val assertion: Map<String, String> = emptyMap(),
) {
    // Checks run when the object is built, so a malformed Fix fails with IllegalArgumentException
    // and never reaches matching.
    init {
        // The whole id must match. An empty id fails, while leading, trailing or repeated hyphens
        // pass. The id is also the default script name.
        require(id.matches(Regex("[a-z0-9-]+"))) { "fix id must be kebab-case: $id" }
        // Reversible fixes need no reason. GUIDED fixes are exempt because the user, not the
        // engine, makes the change.
        require(reversible || notReversibleWhy != null || mode == FixMode.GUIDED) {
            "irreversible fix $id must say why"
        }
    }

    /** True when this fix is a candidate for [t]: correct rule, subject, and gate. */
    fun matches(t: Target): Boolean =
        t.ruleId == ruleId &&
            (subjects == null || t.subject in subjects) &&
            runCatching { applies(t) }.getOrDefault(false)
}
