package com.seldador.desktop.ui

import com.seldador.core.model.Finding
import com.seldador.desktop.remediate.Fix
import kotlinx.coroutines.flow.StateFlow

/**
 * The fix capability the finding views depend on: the live fix-state map, the
 * fix log version, the running-undo ids, and the fix operations.
 */
interface FixActions {
    /**
     * A value is Running while a fix is applied and Done with its result afterwards.
     */
    val fixStates: StateFlow<Map<String, FixUiState>>

    /** Version counter of the fix log. */
    val fixLogVersion: StateFlow<Int>

    /** Entry ids with an undo in flight. */
    val undoing: StateFlow<Set<String>>

    /** Available fixes for a finding. */
    fun fixesFor(f: Finding): List<Fix>

    /**
     * Returns nothing; progress and outcome arrive through fixStates.
     */
    fun applyFix(f: Finding, fix: Fix)

    /** Undo a journaled fix by its [entryId]. */
    fun undoFix(entryId: String)

    /** Hands the prompt to the assistant. */
    fun askAssistant(prompt: String)
}
