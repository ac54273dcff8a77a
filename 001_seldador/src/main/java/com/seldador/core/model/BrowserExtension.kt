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
    /** Site patterns it may read (the probe's sixth field). */
    val hostPermissions: List<String>,
    /** API permissions (the probe's seventh field). */
    val permissions: List<String>
)
