package com.seldador.desktop.collect

import java.io.File

/** The user-facing Pictures folder, through OneDrive when Known-Folder-Move
 *  relocated it there, or null if neither location exists. */
fun picturesFolder(): File? {
    val home = System.getProperty("user.home") ?: return null
    // The home folder is tried before the OneDrive one, and plain files never match.
    return listOf(File(home, "Pictures"), File(home, "OneDrive/Pictures"))
        .firstOrNull { it.isDirectory }
}
