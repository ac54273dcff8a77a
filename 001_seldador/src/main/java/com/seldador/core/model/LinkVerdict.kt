package com.seldador.core.model

/** What a link check concluded. */
enum class LinkVerdict {
    SAFE,
    SUSPICIOUS,
    DANGEROUS,
    UNKNOWN
}
