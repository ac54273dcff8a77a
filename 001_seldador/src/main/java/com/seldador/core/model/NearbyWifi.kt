package com.seldador.core.model

/** A Wi-Fi network in range. */
data class NearbyWifi(
    val ssid: String?,
    val security: WifiSecurity
)
