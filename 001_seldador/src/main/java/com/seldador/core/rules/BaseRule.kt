/*
 * The base class of the built-in rules: it holds the id, category, title and platforms given to
 * its constructor, and shows the title as the rule's description. Subclasses write only check.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.Platform

/** A [Rule] whose description is its [title]. */
abstract class BaseRule(
    override val id: String,
    override val category: Category,
    val title: String,
    override val platforms: Set<Platform>,
) : Rule {
    override val description: String get() = title
}
