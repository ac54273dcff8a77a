package com.seldador.sensor

import com.seldador.desktop.collect.Shell

/** Whether this session can use kernel tracing. */
object WindowsElevation {
    /**
     * True when this process runs on Windows with an elevated administrator token. Always false
     * elsewhere: there is no Windows kernel trace to open, so the process list is polled.
     */
    fun isAdmin(): Boolean {
        if (!System.getProperty("os.name").orEmpty().lowercase().contains("win")) return false
        return Shell.powershell(
            "([Security.Principal.WindowsPrincipal] [Security.Principal.WindowsIdentity]::GetCurrent())" +
                ".IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)"
        ).equals("True", ignoreCase = true)
    }
}
