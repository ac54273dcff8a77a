package com.seldador.desktop.remediate

/**
 * Who performed a write.
 */
enum class Actor { USER, AI }
