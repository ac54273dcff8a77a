package com.seldador.desktop.ui

/** Carries the composed selection registrar (captured by [CaptureSelectionRegistrar]) to code
 *  outside the composition that needs to trigger a select-all. */
class SelectAllHandle {
    /**
     * Typed Any because the registrar's class is internal; CaptureSelectionRegistrar sets it.
     */
    var registrar: Any? = null

    /** Selects everything in the selection container the registrar belongs to. Reflects
     *  `registrar → onSelectionUpdateSelectAll → SelectionManager → selectAll`, since these are
     *  internal `$foundation` symbols. Returns `true` only when the whole chain resolved and ran. */
    fun selectAll(): Boolean {
        val r = registrar ?: return false
        return runCatching {
            // Any missing or renamed internal member throws, and getOrElse turns that into false.
            val cb = r.javaClass.getMethod("getOnSelectionUpdateSelectAll\$foundation")
                .invoke(r) ?: return@runCatching false
            val manager = findManager(cb) ?: return@runCatching false
            manager.javaClass.getMethod("selectAll\$foundation").invoke(manager)
            true
        }.getOrElse { false }
    }

    /** Walks the declared fields of [o]'s class and its superclasses until one holds an instance
     *  whose runtime class is [MANAGER]. */
    private fun findManager(o: Any): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                // A field that refuses access reads as null and is skipped.
                val v = runCatching { f.isAccessible = true; f.get(o) }.getOrNull()
                // Matched by class name because the manager type is internal.
                if (v != null && v.javaClass.name == MANAGER) return v
            }
            c = c.superclass
        }
        return null
    }

    private companion object {
        const val MANAGER = "androidx.compose.foundation.text.selection.SelectionManager"
    }
}
