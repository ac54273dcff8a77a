package com.seldador.core.model

/** A browser extension as the browser's own profile lists it. */
data class BrowserExtension(
    val browser: String,
    val id: String,
    val name: String,
    val version: String?,
    /** How it was installed, lower-cased (e.g. "normal", "admin", "sideload"). */
    val installType: String?,
    val enabled: Boolean?,
    val permissions: List<String>,
    val hostPermissions: List<String>
)
