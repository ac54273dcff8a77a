/*
 * Finds, previews, applies and undoes catalog fixes for a finding's target, and does nothing on
 * systems other than Windows. Apply and undo follow the same path. Each one runs its guard checks
 * in order, builds a PowerShell script through FixScripts, and passes it to the runner
 * (replaceable for tests), possibly elevated. It then turns the runner's output into a FixResult
 * through interpret and records the outcome in the journal file. Both are synchronized on this
 * object, so an undo cannot overlap an apply. Undo relies on the journal entry's recorded
 * before-values and its undoable state.
 */
package com.seldador.desktop.remediate

import com.seldador.core.model.Finding
import com.seldador.desktop.Settings
import java.io.File
import java.util.Locale

/**
 * Decides, applies and undoes local fixes.
 */
object Remediator {

    /**
     * Read once when the object loads. A missing os.name becomes an empty string, so it is treated
     * as not Windows.
     */
    private val isWindows: Boolean =
        System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT).contains("win")

    fun fixesFor(f: Finding): List<Fix> = fixesFor(Target.of(f))

    /**
     * Matching fixes are ordered by the declaration order of their mode. sortedBy is stable, so
     * fixes with the same mode keep their catalog order.
     */
    fun fixesFor(t: Target): List<Fix> =
        if (!isWindows) emptyList()
        else FixCatalog.all.filter { it.matches(t) }.sortedBy { it.mode.ordinal }

    /**
     * The script that applying [fix] to [t] runs, followed by the undo script when the fix is
     * reversible and not guided.
     */
    fun preview(fix: Fix, t: Target): String {
        // Guided and irreversible fixes show only the apply script, with no undo section.
        if (fix.mode == FixMode.GUIDED || !fix.reversible) return FixScripts.applyScript(fix, t)
        val apply = FixScripts.applyScript(fix, t)
        // If the undo resource is missing, the preview still includes the separator line with
        // nothing after it.
        val undo = FixScripts.resource("${fix.script}.undo.ps1").orEmpty()
        return apply + "\r\n# ---- undo script (run only if you choose Undo) ----\r\n" + undo
    }

    /**
     * Apply [fix] to [t] as [actor].
     *
     * Synchronized, so calls run one at a time.
     */
    @Synchronized
    fun apply(
        fix: Fix,
        t: Target,
        actor: Actor,
        settings: Settings = Settings.load(),
        journal: File = FixJournal.file(),
        runner: (String, Boolean, Long) -> FixRunner.Run = FixRunner::run,
    ): FixResult {
        // The checks run in a fixed order: the AI permission first, then the OS, then the match.
        // The permission check covers only AUTOMATIC fixes, so an AI may still open a GUIDED fix
        // when AI fixes are switched off.
        if (actor == Actor.AI && fix.mode == FixMode.AUTOMATIC && !settings.allowAiFixes) {
            return FixResult(FixStatus.REFUSED, AI_DISABLED_MESSAGE, fix.id, t)
        }
        if (!isWindows) {
            return FixResult(FixStatus.REFUSED, "Fixes are only available on Windows.", fix.id, t)
        }
        if (!fix.matches(t)) {
            return FixResult(FixStatus.REFUSED, "Fix ${fix.id} does not apply to ${t.key}.", fix.id, t)
        }

        // Only IllegalArgumentException from script building becomes a REFUSED result. Any other
        // exception propagates to the caller.
        val script = try {
            FixScripts.applyScript(fix, t)
        } catch (e: IllegalArgumentException) {
            return FixResult(FixStatus.REFUSED, "Refused: ${e.message}", fix.id, t)
        }

        // Elevation is requested only for automatic fixes that need admin rights for this target.
        // Guided fixes always run unelevated.
        val elevate = fix.mode == FixMode.AUTOMATIC && fix.needsAdmin(t)
        val run = runner(script, elevate, fix.timeoutSeconds)

        // interpret returns the success status only when the script reports "ok". Otherwise it
        // returns CANCELLED or FAILED.
        val result = interpret(fix, t, run, if (fix.mode == FixMode.GUIDED) FixStatus.OPENED else FixStatus.APPLIED)
        // Cancelled and refused outcomes are not logged. A FAILED run is logged with its before
        // and after values, so partial changes remain traceable.
        if (result.status == FixStatus.CANCELLED || result.status == FixStatus.REFUSED) return result

        val entry = FixJournal.append(
            fixId = fix.id,
            target = t,
            actor = actor,
            status = result.status,
            message = result.message,
            before = result.before,
            after = result.after,
            journal = journal,
        )
        return result.copy(entryId = entry.id)
    }

    @Synchronized
    fun undo(
        entryId: String,
        actor: Actor,
        settings: Settings = Settings.load(),
        journal: File = FixJournal.file(),
        runner: (String, Boolean, Long) -> FixRunner.Run = FixRunner::run,
    ): FixResult {
        // With no entry, there is no fix id or target to report, so these fields are blank and
        // null.
        val entry = FixJournal.find(entryId, journal)
            ?: return FixResult(FixStatus.REFUSED, "No fix with id $entryId in the log.", "", null)
        val fix = FixCatalog.byId(entry.fixId)
            ?: return FixResult(FixStatus.REFUSED, "This version of Seldador no longer knows fix ${entry.fixId}.", entry.fixId, entry.target)

        // Unlike apply, this permission check covers every fix mode.
        if (actor == Actor.AI && !settings.allowAiFixes) {
            return FixResult(FixStatus.REFUSED, AI_DISABLED_MESSAGE, fix.id, entry.target)
        }
        if (!fix.reversible) {
            return FixResult(FixStatus.REFUSED, "${fix.title} cannot be undone: ${fix.notReversibleWhy}", fix.id, entry.target)
        }
        if (!FixJournal.undoable(entry, journal)) {
            return FixResult(FixStatus.REFUSED, "Entry $entryId is not an applied fix that is still in place.", fix.id, entry.target)
        }

        val script = try {
            // The undo script is built from the before-values that the original apply recorded.
            FixScripts.undoScript(fix, entry.target, entry.before)
        } catch (e: IllegalArgumentException) {
            return FixResult(FixStatus.REFUSED, "Refused: ${e.message}", fix.id, entry.target)
        }

        // Elevation here depends only on needsAdmin, not on the mode.
        val run = runner(script, fix.needsAdmin(entry.target), fix.timeoutSeconds)
        val result = interpret(fix, entry.target, run, FixStatus.UNDONE)
        // A failed undo is still logged, but only a successful one links back to the original
        // entry through undoes.
        if (result.status == FixStatus.CANCELLED) return result

        val logged = FixJournal.append(
            fixId = fix.id,
            target = entry.target,
            actor = actor,
            status = result.status,
            message = result.message,
            before = result.before,
            after = result.after,
            undoes = if (result.status == FixStatus.UNDONE) entry.id else null,
            journal = journal,
        )
        return result.copy(entryId = logged.id)
    }

    private fun interpret(fix: Fix, t: Target, run: FixRunner.Run, success: FixStatus): FixResult {
        // A cancelled run is checked before a tampered one, and both are checked before the output
        // is parsed. In either case the result carries no before or after values.
        if (run.cancelled) {
            return FixResult(
                FixStatus.CANCELLED,
                "The Windows administrator prompt was declined or went unanswered, so nothing was changed. " +
                    "If no prompt appeared on screen, look for a flashing shield icon in the taskbar: " +
                    "Windows shows prompts from background apps (such as an AI assistant's connection to " +
                    "Seldador) there instead, and gives up after about two minutes.",
                fix.id, t,
            )
        }
        if (run.tampered) {
            return FixResult(
                FixStatus.FAILED,
                "Refused to run: the fix script was modified on disk between Seldador writing it and " +
                    "Windows running it. Nothing ran. Something on this computer is interfering with " +
                    "Seldador — run a full scan.",
                fix.id, t,
            )
        }

        val out = FixScripts.parse(run.lines)
        // Any result other than "ok" or "error", including no result at all, falls to the last
        // branch. That branch uses the runner's failure text.
        return when (out.result) {
            "ok" -> {
                val message = buildString {
                    append(
                        when (success) {
                            FixStatus.OPENED -> "Opened. Seldador changed nothing; the change is yours to make there."
                            FixStatus.UNDONE -> "Undone: ${fix.title} has been reverted to what it was before."
                            else -> "Done: ${fix.title}." +
                                (if (fix.needsRestart) " Takes effect after a restart." else "") +
                                " Run a scan to confirm the finding is gone."
                        }
                    )
                    // Script notes follow the message, separated by spaces. For example, notes
                    // ["A","B"] give "Done: X. A B".
                    if (out.notes.isNotEmpty()) append(" ").append(out.notes.joinToString(" "))
                }
                FixResult(success, message, fix.id, t, out.before, out.after, out.notes)
            }
            "error" -> FixResult(
                FixStatus.FAILED,
                "Stopped: ${out.error ?: "the script reported an error"}" +
                    (if (out.before.isNotEmpty()) " (some settings may have changed; see the log)" else ""),
                fix.id, t, out.before, out.after, out.notes,
            )
            else -> FixResult(FixStatus.FAILED, run.failure ?: "The fix produced no result.", fix.id, t, out.before, out.after, out.notes)
        }
    }

    /**
     * Returned when an AI assistant asks to apply or undo a fix while AI fixes are switched off.
     */
    const val AI_DISABLED_MESSAGE =
        "Seldador did not change anything. " +
            "Applying fixes from an AI assistant is switched off. The person at this computer can " +
            "turn it on in Seldador > Settings > Fixes (\"Let AI assistants apply fixes\"), or apply " +
            "this fix themselves from the finding in the Seldador window. Until then, describe the " +
            "fix to them instead."
}
