/*
 * Decides whether a fix may run for a target and an actor, builds its PowerShell script, runs it
 * through an injectable runner, turns the run's output into a FixResult and records outcomes in
 * the journal file. Single apply, batch apply and undo each synchronize on this object and run
 * their whole body under FixLock for the journal file, so checks, runs and journal appends of one
 * call never interleave with another's. Within a call the order is fixed: permission gates, target
 * match, script build, AI approval when elevation is needed, run, interpret, verify, then journal.
 * Refused and cancelled outcomes are never journaled; everything else gets a journal id that undo
 * later takes.
 */
package com.seldador.desktop.remediate

import com.seldador.core.model.Finding
import com.seldador.desktop.Settings
import java.io.File

/**
 * Applies, guides and undoes fixes.
 *
 * Scripts are built by [FixScripts], run through [FixRunner], and every applied
 * or undone fix is recorded in [FixJournal].
 */
object Remediator {

    /** Off Windows a fix is never run. */
    private val isWindows: Boolean = System.getProperty("os.name").orEmpty()
        .lowercase().contains("win")

    /** The message an AI caller gets when the user has switched AI fixes off.
     *  It says that nothing happened and that the person at this computer can
     *  still turn AI fixes on or apply the fix from the finding. */
    const val AI_DISABLED_MESSAGE =
        "Seldador did not change anything. Applying fixes from an AI assistant is " +
        "switched off. The person at this computer can turn it on in Seldador > " +
        "Settings > Fixes (\"Let AI assistants apply fixes\"), or apply this fix " +
        "themselves from the finding in the Seldador window. Until then, describe " +
        "the fix to them instead."

    /** Fixes that apply to a finding on this machine. Empty means there is no fix
     *  to offer. */
    fun fixesFor(f: Finding): List<Fix> = fixesFor(Target.of(f))

    /** Fixes for a [Target] directly, e.g. one whose finding no longer exists. */
    fun fixesFor(t: Target): List<Fix> =
        if (!isWindows) emptyList()
        else FixCatalog.all.filter { it.matches(t) }.sortedBy { it.mode }

    /**
     * The script [apply] would run, without running anything.
     *
     * For reversible fixes this includes the undo script as well.
     */
    fun preview(fix: Fix, t: Target): String {
        // Unlike apply, preview does not catch the IllegalArgumentException that apply turns into
        // a refusal, so a target the script builder rejects makes preview throw.
        val apply = FixScripts.applyScript(fix, t)
        // Guided fixes and irreversible fixes have no undo part, so only the apply script is
        // shown.
        if (fix.mode == FixMode.GUIDED || !fix.reversible) return apply
        // The undo script is found by appending ".undo.ps1" to the fix's script name; if that
        // resource is absent the undo section is empty but the header still appears.
        val undo = FixScripts.resource("${fix.script}.undo.ps1").orEmpty()
        // The separator is a PowerShell comment line with CRLF endings, so the whole preview still
        // reads as one script.
        return apply + "\r\n# ---- undo script (run only if you choose Undo) ----\r\n$undo"
    }

    /**
     * Apply one fix to one target.
     *
     * [actor] decides which gates are in force:
     * - User: the admin prompt is consent.
     * - AI + automatic: additionally requires [Settings.allowAiFixes], and an
     *   approval dialog when the fix needs admin rights.
     * - Guided fixes open a destination and change nothing themselves.
     *
     * Synchronized and run under the journal lock, like [applyBatch] and [undo].
     */
    @Synchronized
    fun apply(
        fix: Fix,
        t: Target,
        actor: Actor,
        settings: Settings = Settings.load(),
        journal: File = FixJournal.file(),
        runner: (String, Boolean, Long) -> FixRunner.Run = FixRunner::run,
        approver: (Fix, Target, Boolean) -> AiApproval.Answer =
            { f, tt, u -> AiApproval.ask(f, tt, u) },
    ): FixResult = FixLock.hold(journal) {
    // Every gate and the journal append happen inside the lock, so a concurrent undo cannot see a
    // half-recorded apply.
    applyLocked(fix, t, actor, settings, journal, runner, approver)
    }

    private fun applyLocked(
        fix: Fix,
        t: Target,
        actor: Actor,
        settings: Settings,
        journal: File,
        runner: (String, Boolean, Long) -> FixRunner.Run,
        approver: (Fix, Target, Boolean) -> AiApproval.Answer,
    ): FixResult {
        // Checked before the platform, so an AI caller with fixes switched off gets the same
        // message on any OS. Only automatic fixes are gated here; a guided fix from an AI passes
        // because it only opens a destination.
        if (actor == Actor.AI && fix.mode == FixMode.AUTOMATIC && !settings.allowAiFixes) {
            // REFUSED, not CANCELLED: nothing failed and no dialog was cancelled, the
            // user has switched AI fixes off in Settings.
            return FixResult(
                FixStatus.REFUSED,
                AI_DISABLED_MESSAGE,
                fix.id, t
            )
        }
        // Repeats the check in fixesFor, because a caller may reach apply without asking for the
        // fix list first.
        if (!isWindows) {
            return FixResult(
                FixStatus.REFUSED,
                "Fixes are only available on Windows.",
                fix.id, t
            )
        }
        // Rejects a fix passed with a target that fixesFor would not have offered it for.
        if (!fix.matches(t)) {
            return FixResult(
                FixStatus.REFUSED,
                "Fix ${fix.id} does not apply to ${t.key}.",
                fix.id, t
            )
        }

        // The script is built before any approval dialog, so a target the builder rejects is
        // refused without bothering the user.
        val script = try {
            FixScripts.applyScript(fix, t)
        } catch (e: IllegalArgumentException) {
            return FixResult(FixStatus.REFUSED, "Refused: ${e.message}", fix.id, t)
        }

        // Only automatic fixes ever run elevated; a guided fix runs without elevation even when
        // needsAdmin is true for the target.
        val elevated = fix.mode == FixMode.AUTOMATIC && fix.needsAdmin(t)
        // A user caller gets no extra dialog because the Windows admin prompt is consent, and an
        // AI fix that needs no admin rights runs without asking. The false argument marks this as
        // an apply; undo passes true.
        if (actor == Actor.AI && elevated) {
            // A null refusal means approved; any other answer returns before the script runs.
            approvalRefusal(approver(fix, t, false), fix, t)?.let { return it }
        }

        val run = runner(script, elevated, fix.timeoutSeconds)
        // interpret maps the run to a status first; verify then acts only on APPLIED, so guided
        // results pass through unchanged.
        val result = verify(
            fix,
            interpret(
                fix, t, run,
                if (fix.mode == FixMode.GUIDED) FixStatus.OPENED else FixStatus.APPLIED
            )
        )

        // Cancelled and refused leave no journal entry.
        if (result.status == FixStatus.CANCELLED || result.status == FixStatus.REFUSED) {
            // APPLIED (verified or not), OPENED and FAILED all go on to be journaled.
            return result
        }
        val entry = FixJournal.append(
            fixId = fix.id, target = t, actor = actor, status = result.status,
            message = result.message, before = result.before, after = result.after,
            journal = journal
        )
        // The entry id goes back to the caller so the fix can later be undone by id.
        return result.copy(journalId = entry.id)
    }

    // ------------------------------------------------------------------
    //  Batch: several consented fixes, at most one run per elevation level.
    //  Only fixes that pass isSafeForBatch ride in it.
    // ------------------------------------------------------------------

    /** Whether this fix may be applied in one batch together with others:
     *  automatic, reversible, without side effects and without a restart. */
    fun isSafeForBatch(fix: Fix): Boolean =
        fix.mode == FixMode.AUTOMATIC &&
        fix.reversible &&     // has its own undo script, so Undo keeps working per item
        fix.sideEffects == null &&
        !fix.needsRestart

    /**
     * Apply several consented fixes at once. Returns one [FixResult] per input
     * item; items that are refused come back as REFUSED with a reason instead
     * of silently disappearing.
     *
     * Every item validates its own target, journals its own entry and carries
     * its own undo id. Items that do not need admin rights run first, in one
     * run; those that do run afterwards, in one elevated run.
     */
    @Synchronized
    fun applyBatch(
        items: List<Pair<Fix, Target>>,
        settings: Settings = Settings.load(),
        journal: File = FixJournal.file(),
        runner: (String, Boolean, Long) -> FixRunner.Run = FixRunner::run,
    ): List<FixResult> = FixLock.hold(journal) {
    // Off Windows every item is refused, so the result count still equals the input count.
    if (!isWindows) return@hold items.map { (f, t) ->
        FixResult(FixStatus.REFUSED, "Fixes are only available on Windows.", f.id, t)
    }

    // Validate and build each item's own script up front, with the same
    // rules as a single apply. Anything that does not qualify stays out of the
    // batch and reports why.
    val results = mutableListOf<FixResult>()
    // Keeps each built script with its fix and target for the runs below.
    val runnable = mutableListOf<Triple<Fix, Target, String>>()
    for ((f, t) in items) {
        // Batch eligibility is checked before the target, so an ineligible fix reports that reason
        // even when the target also does not match.
        if (!isSafeForBatch(f)) {
            results += FixResult(FixStatus.REFUSED,
                "${f.title} is not one to apply in a batch; use its own Fix button.",
                f.id, t)
            continue
        }
        if (!f.matches(t)) {
            results += FixResult(FixStatus.REFUSED,
                "Fix ${f.id} does not apply to ${t.key}.", f.id, t)
            continue
        }
        try {
            // Results are not in input order: refusals come first, then the non-elevated group,
            // then the elevated group. For items A (needs admin), B (refused), C (no admin) the
            // list comes back B, C, A.
            runnable += Triple(f, t, FixScripts.applyScript(f, t))
        } catch (e: IllegalArgumentException) {
            results += FixResult(FixStatus.REFUSED, "Refused: ${e.message}", f.id, t)
        }
    }

    // At most two runs, one without and one with elevation. Each
    // group's scripts are packed into one combined script behind per-item
    // markers.
    for (elevated in listOf(false, true)) {
        // needsAdmin per item picks the group; the non-elevated group runs first.
        val group = runnable.filter { (f, t, _) -> f.needsAdmin(t) == elevated }
        if (group.isEmpty()) continue
        // Each marker carries the item's index within its group, not within the whole batch, which
        // is what splitBatch expects.
        val combined = buildString {
            group.forEachIndexed { i, (_, _, body) ->
                append("Write-Output '@@fix=").append(i).append("'\r\n")
                // Each body runs inside its own script block invoked with &, giving each item its
                // own scope.
                append("& {\r\n").append(body).append("}\r\n")
            }
        }
        // The groups' timeouts add up: items of 30, 60 and 30 seconds get one run with 120.
        val timeout = group.sumOf { (f, _, _) -> f.timeoutSeconds }
        // One run means at most one admin prompt for the elevated group; declining it cancels
        // every item in that group, because each item's copy of the run keeps the cancelled flag.
        val run = runner(combined, elevated, timeout)
        // Always returns group.size lists, so indexing by i below stays in range.
        val parts = splitBatch(run.lines, group.size)

        // Each item is interpreted and verified on its own slice of output, while cancelled,
        // tampered and failure stay shared from the one run.
        group.forEachIndexed { i, (f, t, _) ->
            val r = verify(f, interpret(f, t,
                run.copy(lines = parts[i]), FixStatus.APPLIED))
            // Same rule as a single apply: cancelled and refused items leave no journal entry.
            results += if (r.status == FixStatus.CANCELLED || r.status == FixStatus.REFUSED) {
                r
            } else {
                // One journal entry per item, as for a single apply, recorded
                // as the user's.
                val entry = FixJournal.append(
                    fixId = f.id, target = t, actor = Actor.USER,
                    status = r.status, message = r.message,
                    before = r.before, after = r.after, journal = journal)
                // Batch items are journaled as USER even though several went through one run, so
                // each can be undone on its own.
                r.copy(journalId = entry.id)
            }
        }
    }
    results
    }

    /**
     * Split a batch run's lines into one group per item along the markers the
     * combined script writes. Lines before the first marker, and after a marker
     * whose number is out of range, belong to no item.
     */
    internal fun splitBatch(lines: List<String>, n: Int): List<List<String>> {
        // One list per item even if no output arrives; an item with an empty slice parses to no
        // result and ends as FAILED.
        val out = List(n) { mutableListOf<String>() }
        var cur = -1
        for (raw in lines) {
            // Lines are trimmed and a leading byte order mark is removed, so a marker is
            // recognised even when output encoding puts one before it.
            val l = raw.trim().removePrefix("\uFEFF")
            if (l.startsWith("@@fix=")) {
                // With n = 2, "@@fix=1" selects item 1, while "@@fix=5" or "@@fix=x" set -1 and
                // the lines after them are dropped until the next valid marker.
                cur = l.removePrefix("@@fix=").toIntOrNull()?.takeIf { it in 0 until n } ?: -1
                continue
            }
            // Lines are stored trimmed, which is the form FixScripts.parse receives.
            if (cur >= 0) out[cur] += l
        }
        return out
    }

    /**
     * Undo exactly what one journal entry previously recorded.
     *
     * Refuses fixes that cannot be undone and entries that are not an applied
     * fix that is still in place.
     */
    @Synchronized
    fun undo(
        entryId: String,
        actor: Actor,
        settings: Settings = Settings.load(),
        journal: File = FixJournal.file(),
        runner: (String, Boolean, Long) -> FixRunner.Run = FixRunner::run,
        approver: (Fix, Target, Boolean) -> AiApproval.Answer =
            { f, tt, u -> AiApproval.ask(f, tt, u) },
    ): FixResult = FixLock.hold(journal) {
    undoLocked(entryId, actor, settings, journal, runner, approver)
    }

    private fun undoLocked(
        entryId: String,
        actor: Actor,
        settings: Settings,
        journal: File,
        runner: (String, Boolean, Long) -> FixRunner.Run,
        approver: (Fix, Target, Boolean) -> AiApproval.Answer,
    ): FixResult {
        // An unknown id has no fix or target to report, so the result carries an empty fix id and
        // a null target.
        val entry = FixJournal.find(entryId, journal)
            ?: return FixResult(FixStatus.REFUSED, "No fix with id $entryId in the log.", "", null)
        // A journal may hold ids that the current catalog no longer contains.
        val fix = FixCatalog.byId(entry.fixId)
            ?: return FixResult(
                FixStatus.REFUSED,
                "This version of Seldador no longer knows fix ${entry.fixId}.",
                entry.fixId, entry.target
            )

        // The user may undo by hand; an AI caller undoes only if AI fixes in
        // general are allowed.
        if (actor == Actor.AI && !settings.allowAiFixes) {
            // Unlike apply, this gate covers every mode, not only automatic fixes.
            return FixResult(
                // Same message as apply() gives.
                FixStatus.REFUSED,
                AI_DISABLED_MESSAGE, fix.id, entry.target
            )
        }
        // Reversibility comes from the fix as the catalog defines it now, not from the journal
        // entry.
        if (!fix.reversible) {
            return FixResult(
                FixStatus.REFUSED,
                "${fix.title} cannot be undone: ${fix.notReversibleWhy}",
                fix.id, entry.target
            )
        }
        if (!FixJournal.undoable(entry, journal)) {
            return FixResult(
                FixStatus.REFUSED,
                "Entry $entryId is not an applied fix that is still in place.",
                fix.id, entry.target
            )
        }

        val script = try {
            // The undo script is built from the before values recorded when the fix was applied.
            FixScripts.undoScript(fix, entry.target, entry.before)
        } catch (e: IllegalArgumentException) {
            return FixResult(FixStatus.REFUSED, "Refused: ${e.message}", fix.id, entry.target)
        }

        // Approval is asked only for an AI caller and only when the target needs admin rights; the
        // true argument marks this as an undo.
        if (actor == Actor.AI && fix.needsAdmin(entry.target)) {
            approvalRefusal(approver(fix, entry.target, true), fix, entry.target)?.let { return it }
        }

        // Elevation here follows needsAdmin alone, without the mode check apply makes.
        val run = runner(script, fix.needsAdmin(entry.target), fix.timeoutSeconds)
        // No verify step: verify only acts on APPLIED, which an undo never returns.
        val result = interpret(fix, entry.target, run, FixStatus.UNDONE)
        // Only a cancelled undo goes unrecorded; interpret never returns REFUSED, so a FAILED undo
        // is journaled as well.
        if (result.status == FixStatus.CANCELLED) return result

        // The undoes link is set only for UNDONE, so a failed undo is logged without pointing at
        // the entry it tried to revert.
        val logged = FixJournal.append(
            fixId = fix.id, target = entry.target, actor = actor, status = result.status,
            message = result.message, before = result.before, after = result.after,
            undoes = if (result.status == FixStatus.UNDONE) entry.id else null,
            journal = journal
        )
        return result.copy(journalId = logged.id)
    }

    // ------------------------------------------------------------------
    //  Verification: a fix that declares expected after-values is checked
    //  against what its script read back, case-insensitively.
    // ------------------------------------------------------------------

    internal fun verify(fix: Fix, r: FixResult): FixResult {
        // Only an APPLIED result from a fix that declares expected after-values is checked; all
        // others pass through unchanged.
        if (r.status != FixStatus.APPLIED || fix.assertion.isEmpty()) return r
        // A key missing from the read-back values compares as null and so counts as wrong.
        val wrong = fix.assertion.filter { (key, expected) ->
            !r.after[key].equals(expected, ignoreCase = true)
        }
        return if (wrong.isEmpty()) {
            // "Done: Some fix. Run a scan…" becomes "Confirmed: Some fix. Run a scan…".
            r.copy(
                message = "Confirmed: ${r.message.removePrefix("Done: ")}",
                verified = true
            )
        } else {
            // The status stays APPLIED; only the message and the verified flag change, so the
            // entry is still journaled with its before values.
            r.copy(
                message = "Ran, but Windows did not take the change: " +
                    wrong.entries.joinToString("; ") { (key, expected) ->
                        "$key reads ${r.after[key] ?: "nothing"}, expected $expected"
                    } +
                    ". A policy, Tamper Protection or another security product may be in " +
                    "control. Nothing else was changed; Undo restores what was there.",
                verified = false
            )
        }
    }

    /** Turns the user's answer into a refusal: null when approved, CANCELLED for
     *  decline and timeout, REFUSED when there is no screen to ask on. */
    private fun approvalRefusal(a: AiApproval.Answer, fix: Fix, t: Target): FixResult? = when (a) {
        // Only an explicit approval lets the run go ahead.
        AiApproval.Answer.APPROVED -> null
        AiApproval.Answer.DECLINED -> FixResult(
            FixStatus.CANCELLED,
            "The person at this computer declined it in Seldador's approval window. " +
            "Nothing was changed.",
            fix.id, t
        )
        AiApproval.Answer.TIMED_OUT -> FixResult(
            FixStatus.CANCELLED,
            "Nobody answered Seldador's approval window within two minutes, so " +
            "nothing was changed. Ask the user to be at the screen, then try again.",
            fix.id, t
        )
        // REFUSED rather than CANCELLED, because nobody was asked and so nobody declined.
        AiApproval.Answer.NO_DISPLAY -> FixResult(
            FixStatus.REFUSED,
            "This fix needs administrator rights and there is no screen to ask the " +
            "user on. Nothing was changed.",
            fix.id, t
        )
    }

    private fun interpret(fix: Fix, t: Target, run: FixRunner.Run, success: FixStatus): FixResult {
        // Checked before anything else: a declined prompt means the script never ran, so its
        // output is not parsed.
        if (run.cancelled) {
            return FixResult(
                FixStatus.CANCELLED,
                "The Windows administrator prompt was declined or went unanswered, so " +
                    "nothing was changed. If no prompt appeared on screen, look for a " +
                    "flashing shield icon in the taskbar: Windows shows prompts from " +
                    "background apps (such as an AI assistant's connection to Seldador) " +
                    "there instead, and gives up after about two minutes.",
                fix.id, t
            )
        }
        // Reported as FAILED, not CANCELLED, since the user did not decline anything.
        if (run.tampered) {
            return FixResult(
                FixStatus.FAILED,
                "Refused to run: the fix script was modified on disk between Seldador " +
                    "writing it and Windows running it. Nothing ran. Something on this " +
                    "computer is interfering with Seldador — run a full scan.",
                fix.id, t
            )
        }
        // parse pulls the result, error, notes and the before and after values out of the script's
        // output lines.
        val out = FixScripts.parse(run.lines)
        return if (out.result == "ok") {
            // The success status picks the wording; APPLIED falls to the else branch.
            val s = when (success) {
                FixStatus.OPENED ->
                    "Opened. Seldador changed nothing; the change is yours to make there."
                FixStatus.UNDONE ->
                    "Undone: ${fix.title} has been reverted to what it was before."
                else ->
                    "Done: ${fix.title}." +
                        (if (fix.needsRestart) " Takes effect after a restart." else "") +
                        " Run a scan to confirm the finding is gone."
            }
            // The script's notes are added to the message.
            val withNotes = if (out.notes.isEmpty()) s
                else "$s " + out.notes.joinToString(" ")
            // Notes go both into the message and, separately, into the result.
            FixResult(success, withNotes, fix.id, t, out.before, out.after, out.notes)
        } else if (out.result == "error") {
            // The script itself stopped; surface its reason.
            val errMsg = out.error ?: "the script reported an error"
            // A non-empty before map means the script recorded values before it stopped, so some
            // settings may already have changed.
            FixResult(
                FixStatus.FAILED,
                "Stopped: $errMsg" +
                    if (out.before.isNotEmpty()) " (some settings may have changed; see the log)" else "",
                fix.id, t, out.before, out.after, out.notes
            )
        } else {
            // No result at all; the runner's failure text says why, if it knows.
            val failure = run.failure ?: "The fix produced no result."
            // Any result other than ok or error, including none at all, ends here.
            FixResult(
                FixStatus.FAILED, failure, fix.id, t,
                out.before, out.after, out.notes
            )
        }
    }
}
