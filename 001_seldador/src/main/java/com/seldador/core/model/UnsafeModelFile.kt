package com.seldador.core.model

/** A model file flagged as unsafe, with its imports. */
data class UnsafeModelFile(
    val path: String,
    val imports: List<String>
)
