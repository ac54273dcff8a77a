package com.seldador.core.model

/** The desktop operating systems Seldador reads. */
enum class DesktopOs(val displayName: String) {
    WINDOWS("Windows"),
    MACOS("macOS"),
    LINUX("Linux")
}
