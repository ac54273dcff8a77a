package com.seldador.core.model

/** An installed program as the uninstall list shows it. */
data class InstalledProgram(
    val name: String,
    val version: String?,
    val publisher: String?,
    val installLocation: String?,
    /** The install folder can be written by a normal user. */
    val userWritableLocation: Boolean
)
