package com.seldador.desktop.ui

import java.io.File

/** Outcome of a folder picker: a chosen folder, a cancelled pick, or no picker available. */
sealed interface Picked {
    data class Folder(val file: File) : Picked

    data object Cancelled : Picked

    /**
     * Unlike Cancelled, this means no picker could be shown.
     */
    data object Unavailable : Picked
}
