package com.seldador.core.model

/** The screen lock a device has. */
enum class ScreenLock {
    /** No lock at all. */
    NONE,
    /** A lock of a kind that could not be told. */
    UNKNOWN
}
