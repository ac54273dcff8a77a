package com.seldador.core.model

/** Points lost in one category. */
data class CategoryScore(
    val category: Category,
    /** Deduction after the category cap. */
    val deduction: Int,
    /** The deduction before the cap when the cap cut it, else null. */
    val uncappedDeduction: Int?,
    val findingCount: Int
) {
    /** True when the category cap limited the deduction. */
    val capped: Boolean get() = uncappedDeduction != null
}
