package com.seldador.core.model

/** The grade a score falls in, best first. */
enum class Grade(val label: String) {
    STRONG("Strong"),
    GOOD("Good"),
    FAIR("Fair"),
    WEAK("Weak"),
    AT_RISK("At risk")
}
