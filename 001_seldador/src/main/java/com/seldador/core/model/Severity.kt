package com.seldador.core.model

/**
 * How bad a finding is, worst first. [weight] ranks findings on the dashboard; INFO is the only
 * level that asks for no action.
 */
enum class Severity(val weight: Int) {
    CRITICAL(5),
    HIGH(4),
    MEDIUM(3),
    LOW(2),
    INFO(1);

    val isActionable: Boolean get() = this != INFO
}
