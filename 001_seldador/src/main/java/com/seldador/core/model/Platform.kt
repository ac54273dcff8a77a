package com.seldador.core.model

/** The kind of device a check is written for. */
enum class Platform {
    DESKTOP,
    PHONE
}
