/*
 * Holds the desktop checks on what starts and runs: programs set to start by themselves, running
 * programs that pose as Windows' own or run unsigned from personal folders, and files whose hash is
 * on the known-malware list. Each rule is a BaseRule singleton whose check returns NotApplicable
 * when the fact it reads is null, Pass when the fact holds nothing to flag, and Fail with one
 * Finding per program otherwise. An entry whose signature or hash was never examined is skipped
 * rather than accused; when no entry at all was examined the rule is not checkable. Startup
 * findings carry the entry's name as subject and its location as evidence, which is what the
 * autorun fixes read to choose how to switch it off.
 */
package com.seldador.core.rules

import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * Programs that start by themselves and programs running now.
 */
object StartupRules {

    /** Signature statuses that mean the file is not validly signed (as the collector maps autoruns). */
    private val UNSIGNED = setOf("NotSigned", "HashMismatch")

    /**
     * Unsigned startup entries (LOW each), except those that were also downloaded, which
     * DSK-MAL-002 reports. Entries started through a built-in system tool get an advisory INFO
     * finding: the tool itself is signed, so the signature says nothing about what it runs.
     */
    val UnsignedStartupEntries: BaseRule = object : BaseRule(
        id = "DSK-AUTO-001",
        category = Category.APP_HYGIENE,
        title = "Programs that start by themselves are signed by their makers",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val entries = d.autoRunEntries ?: return@facts RuleOutcome.NotApplicable
            if (entries.isEmpty()) return@facts RuleOutcome.Pass
            // On systems whose collector reads no signatures nothing was examined.
            if (entries.none { it.signedByKnownVendor != null || it.viaSystemTool != null }) {
                return@facts RuleOutcome.NotApplicable
            }
            val findings = entries.mapNotNull { e ->
                when {
                    e.signedByKnownVendor == false && e.fromInternet != true -> startupFinding(
                        e, Severity.LOW,
                        "\"${e.name}\" starts by itself and is not signed",
                        "It starts every time you sign in, from ${e.location}, and its program is not " +
                            "signed by any publisher, so nothing vouches for who made it. Many small " +
                            "tools are like this; so is most malware that stays on a computer.",
                    )
                    e.viaSystemTool == true -> startupFinding(
                        e, Severity.INFO,
                        "\"${e.name}\" starts by itself through a Windows tool",
                        "It is launched through a built-in Windows program that runs other code " +
                            "(such as rundll32 or PowerShell). That is common for legitimate helpers " +
                            "and also the usual disguise for malware, because the tool's own signature " +
                            "looks trustworthy. This costs no points.",
                    )
                    else -> null
                }
            }
            if (findings.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(findings)
        }
    }

    /** Unsigned startup entries whose program was downloaded from the internet. */
    val DownloadedUnsignedStartup: BaseRule = object : BaseRule(
        id = "DSK-MAL-002",
        category = Category.APP_HYGIENE,
        title = "No downloaded, unsigned program starts by itself",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val entries = d.autoRunEntries ?: return@facts RuleOutcome.NotApplicable
            if (entries.isEmpty()) return@facts RuleOutcome.Pass
            if (entries.none { it.signedByKnownVendor != null && it.fromInternet != null }) {
                return@facts RuleOutcome.NotApplicable
            }
            val hits = entries.filter { it.signedByKnownVendor == false && it.fromInternet == true }
            if (hits.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                hits.map { e ->
                    startupFinding(
                        e, Severity.MEDIUM,
                        "\"${e.name}\" was downloaded, is unsigned, and starts by itself",
                        "Its program carries the mark Windows puts on files from the internet, no " +
                            "publisher signed it, and it is set to start every time you sign in, from " +
                            "${e.location}. That combination is worth a look: it is how downloaded " +
                            "malware makes itself permanent.",
                    )
                },
            )
        }
    }

    /** Running programs that carry the name of a Windows program but run from elsewhere. */
    val MasqueradingProcesses: BaseRule = object : BaseRule(
        id = "DSK-MAL-001",
        category = Category.DEVICE_INTEGRITY,
        title = "No running program poses as part of Windows",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The subject is the file path: the fix stops every process started from that file.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val processes = d.runningProcesses ?: return@facts RuleOutcome.NotApplicable
            val fakes = processes.filter { !it.masqueradingAs.isNullOrBlank() }.distinctBy { it.path.lowercase() }
            if (fakes.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                fakes.map { p ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "\"${p.masqueradingAs}\" is running from the wrong place",
                        detail = "A program named like Windows' own ${p.masqueradingAs} is running " +
                            "from ${p.path}, not from the Windows folder where the real one lives. " +
                            "Borrowing a system name is how malware hides in the task list." +
                            (if (p.signatureStatus != null) " Its signature status: ${p.signatureStatus}." else ""),
                        remediation = "Stop it and have the antivirus scan the file (Seldador's fix), " +
                            "then look up what installed it.",
                        subjectId = p.path,
                        evidence = buildMap {
                            put("path", p.path)
                            put("name", p.name)
                            p.signatureStatus?.let { put("signature", it) }
                        },
                    )
                },
            )
        }
    }

    /** One summary finding for unsigned programs running from personal folders. */
    val UnsignedUserFolderProcesses: BaseRule = object : BaseRule(
        id = "DSK-MAL-003",
        category = Category.APP_HYGIENE,
        title = "Programs running from personal folders are signed",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The collector lists only programs that pose as Windows' own (DSK-MAL-001) or run from
        // personal folders, so the rest of the list is the personal-folder ones.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val processes = d.runningProcesses ?: return@facts RuleOutcome.NotApplicable
            val userland = processes.filter { it.masqueradingAs.isNullOrBlank() }
            if (userland.isNotEmpty() && userland.all { it.signatureStatus == null }) {
                return@facts RuleOutcome.NotApplicable
            }
            val unsigned = userland.filter { it.signatureStatus in UNSIGNED }.distinctBy { it.path.lowercase() }
            if (unsigned.isEmpty()) return@facts RuleOutcome.Pass
            val n = unsigned.size
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = if (n == 1) "1 program is running from a personal folder, unsigned"
                        else "$n programs are running from personal folders, unsigned",
                    detail = "Running now from AppData, Downloads, Temp or Public, with no publisher's " +
                        "signature: ${unsigned.joinToString(", ") { it.name }}. Programs there were " +
                        "installed without administrator rights, which is how both small tools and " +
                        "malware arrive.",
                    remediation = "If you do not recognise one, end it in Task Manager and have the " +
                        "antivirus scan the file.",
                    evidence = mapOf(
                        "count" to n.toString(),
                        "paths" to unsigned.joinToString(",") { it.path },
                    ),
                ),
            )
        }
    }

    /** Startup entries and running programs whose SHA-256 is on the known-malware list. */
    val KnownMalwareHash: BaseRule = object : BaseRule(
        id = "DSK-MAL-004",
        category = Category.DEVICE_INTEGRITY,
        title = "No file that starts or runs here is known malware",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Not checkable unless the hashing itself was proven to work and at least one file was
        // compared: "nothing matched" and "nothing was compared" must not read the same.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            if (d.hashSelfTestOk != true) return@facts RuleOutcome.NotApplicable
            val entries = d.autoRunEntries
            val processes = d.runningProcesses
            if (entries == null && processes == null) return@facts RuleOutcome.NotApplicable
            // Startup entries are placed by their location, running programs by their path.
            val files = entries.orEmpty().map { HashedFile(it.name, it.location, it.sha256, it.matchesKnownMalware) } +
                processes.orEmpty().map { HashedFile(it.name, it.path, it.sha256, it.matchesKnownMalware) }
            if (files.none { it.matched != null }) return@facts RuleOutcome.NotApplicable
            val hits = files.filter { it.matched == true }.distinctBy { it.sha256 ?: it.where }
            if (hits.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                hits.map { h ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.CRITICAL,
                        title = "\"${h.name}\" is known malware",
                        detail = "Its SHA-256 fingerprint is on Seldador's list of known malware. It " +
                            "is in ${h.where}. A fingerprint match means this exact file has been " +
                            "seen in attacks before.",
                        remediation = "Disconnect from the network, run a full antivirus scan, and " +
                            "change passwords from another device.",
                        subjectId = h.sha256 ?: h.where,
                        evidence = buildMap {
                            put("where", h.where)
                            h.sha256?.let { put("sha256", it) }
                        },
                    )
                },
            )
        }
    }

    /** One file compared against the malware list. */
    private data class HashedFile(val name: String, val where: String, val sha256: String?, val matched: Boolean?)

    /**
     * ALL is declared after every rule val, because an object's properties initialise in the
     * order written.
     */
    val ALL: List<Rule> = listOf(
        UnsignedStartupEntries,
        DownloadedUnsignedStartup,
        MasqueradingProcesses,
        UnsignedUserFolderProcesses,
        KnownMalwareHash,
    )

    /** Runs [body] on the desktop facts; without them the rule is not applicable. */
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.let(body) ?: RuleOutcome.NotApplicable

    /**
     * A startup finding of [this] rule: the entry's name is the subject, and its location (and
     * kind and command, when read) are the evidence the autorun fixes choose by.
     */
    private fun BaseRule.startupFinding(e: AutoRunEntry, severity: Severity, title: String, detail: String) =
        Finding(
            ruleId = id,
            category = category,
            severity = severity,
            title = title,
            detail = detail,
            remediation = "If you do not know what it is, stop it starting (Seldador's fix keeps a " +
                "copy so it can be undone), then look up its name.",
            subjectId = e.name,
            evidence = buildMap {
                put("location", e.location)
                e.kind?.let { put("kind", it) }
                e.command?.let { put("command", it) }
            },
        )
}
