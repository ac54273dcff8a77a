package com.seldador.core.model

/**
 * The area a check belongs to. Declaration order is display order.
 */
enum class Category(val displayName: String) {
    DEVICE_INTEGRITY("Device integrity"),
    ACCOUNT_SECURITY("Account security"),
    NETWORK("Network"),
    APP_HYGIENE("App hygiene"),
    DATA_EXPOSURE("Data exposure"),
    SYSTEM_UPDATES("System updates"),
    PHYSICAL_ACCESS("Physical access")
}
