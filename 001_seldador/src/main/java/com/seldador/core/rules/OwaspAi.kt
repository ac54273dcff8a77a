/*
 * Tags AI-exposure rule IDs with OWASP AI categories for display. A private map from rule ID to an
 * ordered list of shared Risk constants is read by forRule, which returns an empty list for any ID
 * not in it, and by label, which joins that list into one string or returns null when it is empty.
 * Neither function reads the unmapped map, so its entries only give reasons. A rule listed only
 * there, such as DSK-AI-008, gets an empty list and a null label.
 */
package com.seldador.core.rules

/**
 * OWASP AI-category tags for the AI-exposure rules: LLM Top 10 **2026** + Agentic AI **Top 10**.
 * Labels only, so a user can see how a device's exposures map onto the standard taxonomy.
 *
 * The category IDs and titles below are literal and must match the official lists exactly.
 */
object OwaspAi {

    /** One official category: its stable ID and exact title from the official list. */
    data class Risk(val id: String, val name: String) {
        /**
         * Gives the "ID title" text that label joins, so LLM04 renders as "LLM04:2026 Supply
         * Chain".
         */
        override fun toString() = "$id $name"
    }

    // LLM Top 10 — 2026. These IDs carry the year, so their labels show it; the ASI IDs below do not.
    val LLM06 = Risk("LLM06:2026", "Unbounded Consumption")
    val LLM02 = Risk("LLM02:2026", "Sensitive Information Disclosure")
    val LLM03 = Risk("LLM03:2026", "Excessive Agency")
    val LLM04 = Risk("LLM04:2026", "Supply Chain")
    val LLM05 = Risk("LLM05:2026", "Data and Model Poisoning")
    val LLM01 = Risk("LLM01:2026", "Prompt Injection")
    val LLM07 = Risk("LLM07:2026", "Misinformation")
    val LLM08 = Risk("LLM08:2026", "Hidden Context Exposure")
    val LLM09 = Risk("LLM09:2026", "Vector and Embedding Weaknesses")
    val LLM10 = Risk("LLM10:2026", "Improper Output Handling")

    // OWASP Top 10 for Agentic Applications.
    val ASI01 = Risk("ASI01", "Agent Goal Hijack")
    val ASI02 = Risk("ASI02", "Tool Misuse and Exploitation")
    val ASI03 = Risk("ASI03", "Identity and Privilege Abuse")
    val ASI04 = Risk("ASI04", "Agentic Supply Chain Vulnerabilities")
    val ASI05 = Risk("ASI05", "Unexpected Code Execution (RCE)")
    /**
     * The title holds a literal "&", which reaches the label text unchanged.
     */
    val ASI06 = Risk("ASI06", "Memory & Context Poisoning")
    val ASI07 = Risk("ASI07", "Insecure Inter-Agent Communication")
    val ASI08 = Risk("ASI08", "Cascading Failures")
    val ASI09 = Risk("ASI09", "Human-Agent Trust Exploitation")
    val ASI10 = Risk("ASI10", "Rogue Agents")

    /** rule id → OWASP AI categories. Rules not listed here are left unmapped. */
    private val map: Map<String, List<Risk>> = mapOf(
        "DSK-AI-001" to listOf(LLM06, LLM02, ASI03),
        "DSK-AI-002" to listOf(LLM03, ASI02, ASI05),
        "DSK-AI-003" to listOf(LLM02, ASI03),
        "DSK-AI-004" to listOf(LLM02),
        "DSK-AI-005" to listOf(LLM04, ASI04, ASI05),
        "DSK-AI-006" to listOf(LLM01, ASI01, ASI02, ASI03),
        "DSK-AI-007" to listOf(LLM01, LLM03, ASI01),
        "DSK-AI-009" to listOf(LLM01, LLM02, LLM06, LLM08, ASI01, ASI03),
        "DSK-AI-010" to listOf(LLM04, LLM05, ASI04, ASI05),
        "DSK-AI-011" to listOf(LLM04, ASI02, ASI04),
        "DSK-AI-012" to listOf(LLM02, ASI03),
        "DSK-AI-013" to listOf(LLM01, ASI01),
    )

    /** rule id → why the rule is not assigned an OWASP AI category. */
    val unmapped: Map<String, String> = mapOf(
        "DSK-AI-008" to "Protects the evidence of attacks (log integrity); no OWASP AI category covers it.",
    )

    /** The official categories this rule maps to; empty when it has none. */
    fun forRule(ruleId: String): List<Risk> = map[ruleId].orEmpty()

    /** Display label for a rule — its categories ("ID title") joined with " · " in the map's
     *  order, so DSK-AI-013 reads "LLM01:2026 Prompt Injection · ASI01 Agent Goal Hijack". Null
     *  when the rule has no categories. */
    fun label(ruleId: String): String? =
        forRule(ruleId).takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
