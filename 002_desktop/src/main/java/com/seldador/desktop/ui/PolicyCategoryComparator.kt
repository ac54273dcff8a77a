package com.seldador.desktop.ui

import com.seldador.core.model.Category

/** Orders [Category]s by their declaration order rather than alphabetically. */
private class PolicyCategoryComparator : Comparator<Category> {
    /**
     * Reordering Category entries changes this sort order.
     */
    override fun compare(a: Category, b: Category): Int =
        compareValues(a.ordinal, b.ordinal)
}
