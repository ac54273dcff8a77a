package com.seldador.core.model

/** The security a Wi-Fi network uses. */
enum class WifiSecurity {
    OPEN,
    WEP,
    WPA,
    WPA2,
    WPA3,
    OWE,
    UNKNOWN
}
