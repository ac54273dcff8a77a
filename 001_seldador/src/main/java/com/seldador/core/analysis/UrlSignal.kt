package com.seldador.core.analysis

/**
 * One thing the link check noticed. [weight] adds to the risk score; [explanation] is shown to
 * the user and may name the real site.
 */
data class UrlSignal(val id: String, val weight: Int, val explanation: String)
