package com.seldador.desktop.remediate

/** Outcome of one fix. */
enum class FixStatus {
    /**
     * Declaration order sets ordinal() and compareTo for these entries.
     */
    APPLIED,

    OPENED,

    UNDONE,

    FAILED,

    CANCELLED,

    REFUSED,
}
