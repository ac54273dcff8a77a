package com.seldador.core.model

/** The Wi-Fi network the device is on. */
data class WifiSnapshot(
    val ssid: String?,
    val security: WifiSecurity,
    /** The access point's BSSID, when read. */
    val bssid: String? = null,
    /** The router's hardware address differs from the one seen before on this network. */
    val changed: Boolean? = null
)
