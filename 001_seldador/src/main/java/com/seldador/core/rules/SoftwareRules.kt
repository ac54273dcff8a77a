/*
 * Holds the desktop checks on installed software: programs past their maker's security support
 * (matched through EolCatalog), programs with no publisher installed where any user can write, and
 * browser extensions that did not come from a store or can read every site. Each rule is a
 * BaseRule singleton whose check returns NotApplicable when the list it reads is null, Pass when
 * the list holds nothing to flag (an empty list is real data), and Fail with one Finding per
 * program or extension otherwise, each with its own subject.
 */
package com.seldador.core.rules

import com.seldador.core.intel.EolCatalog
import com.seldador.core.model.BrowserExtension
import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * Installed programs and browser extensions.
 */
object SoftwareRules {

    /** Install sources that are not a store or an organisation's policy, with how much that weighs. */
    private val OFF_STORE = mapOf(
        // Loaded from a folder in developer mode, or a signed-off store package installed by hand.
        "unpacked" to Severity.MEDIUM,
        "sideload" to Severity.MEDIUM,
        // Installed by another program on the computer.
        "external" to Severity.LOW,
        "registry" to Severity.LOW,
    )

    /** Host patterns that reach every site. */
    private val ALL_SITES = Regex("""<all_urls>|\*://\*(/.*)?|https?://\*(/.*)?""")

    // ── Installed programs ───────────────────────────────────────────────────

    /** One finding per installed program that EolCatalog says is past security support. */
    val UnsupportedPrograms: BaseRule = object : BaseRule(
        id = "DSK-SW-001",
        category = Category.APP_HYGIENE,
        title = "Installed programs still get security updates",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val programs = d.installedPrograms ?: return@facts RuleOutcome.NotApplicable
            val ended = programs.mapNotNull { p -> EolCatalog.match(p.name, p.version)?.let { p to it } }
                .distinctBy { it.first.name }
            if (ended.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                ended.map { (p, e) ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "\"${p.name}\" has had no security updates since ${e.endedYear}",
                        detail = "${e.product} reached the end of its security support in " +
                            "${e.endedYear}. Flaws found since then stay open for good, and old " +
                            "runtimes and plug-ins are a favourite target for exactly that reason.",
                        remediation = "Uninstall it if nothing needs it (Settings → Apps → Installed " +
                            "apps), or move to a supported version.",
                        subjectId = p.name,
                        evidence = buildMap {
                            put("product", e.product)
                            put("endedYear", e.endedYear.toString())
                            p.version?.let { put("version", it) }
                        },
                    )
                },
            )
        }
    }

    /** One finding per program with no publisher named, installed in a user-writable folder. */
    val UnattributedUserWritablePrograms: BaseRule = object : BaseRule(
        id = "DSK-SW-002",
        category = Category.APP_HYGIENE,
        title = "Every program in a user-writable folder names its publisher",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val programs = d.installedPrograms ?: return@facts RuleOutcome.NotApplicable
            val unattributed = programs.filter { it.userWritableLocation && it.publisher.isNullOrBlank() }
                .distinctBy { it.name }
            if (unattributed.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                unattributed.map { p ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "\"${p.name}\" names no publisher and is installed where anyone can change it",
                        detail = "It is installed in " + (p.installLocation ?: "a folder your account " +
                            "can write to") + ", which needed no administrator rights, and it does not " +
                            "say who made it. Any program running as you could replace its files.",
                        remediation = "If you do not know what it is, uninstall it (Settings → Apps → " +
                            "Installed apps).",
                        subjectId = p.name,
                        evidence = buildMap {
                            put("publisher", "")
                            p.installLocation?.let { put("location", it) }
                        },
                    )
                },
            )
        }
    }

    // ── Browser extensions ───────────────────────────────────────────────────

    /** Extensions installed from outside a store; the subject is "browser:id". */
    val OffStoreExtensions: BaseRule = object : BaseRule(
        id = "DSK-EXT-001",
        category = Category.APP_HYGIENE,
        title = "Browser extensions come from the browser's store",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val extensions = d.browserExtensions ?: return@facts RuleOutcome.NotApplicable
            val off = extensions.filter { it.enabled != false && it.installType in OFF_STORE }
            if (off.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                off.map { x ->
                    extensionFinding(
                        x, OFF_STORE.getValue(x.installType!!),
                        "The ${x.browser} extension \"${x.name}\" did not come from a store",
                        "It was installed " + when (x.installType) {
                            "unpacked" -> "from a folder in developer mode"
                            "sideload" -> "by hand, from a file that no store signed"
                            else -> "by another program on this computer"
                        } + ", so no store reviewed it. Extensions can see and change the pages you " +
                            "visit; this is how adware and password stealers get into browsers.",
                    )
                },
            )
        }
    }

    /** Enabled extensions that can read and change every site; the subject is "browser:id". */
    val BroadReachExtensions: BaseRule = object : BaseRule(
        id = "DSK-EXT-002",
        category = Category.APP_HYGIENE,
        title = "No browser extension can read every site you visit",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Host patterns are told apart from API permissions by their shape, so the rule does not
        // depend on which of the two lists the collector put them in.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val extensions = d.browserExtensions ?: return@facts RuleOutcome.NotApplicable
            val broad = extensions.filter { x ->
                x.enabled != false && (x.permissions + x.hostPermissions).any { ALL_SITES.matches(it.trim()) }
            }
            if (broad.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                broad.map { x ->
                    extensionFinding(
                        x, Severity.LOW,
                        "The ${x.browser} extension \"${x.name}\" can read every site you visit",
                        "It has permission to see and change every page on every site, including " +
                            "your mail and bank. Ad blockers and password managers need that; most " +
                            "other extensions do not. If it is ever sold or hijacked, an update can " +
                            "turn that access against you.",
                    )
                },
            )
        }
    }

    /**
     * ALL is declared after every rule val, because an object's properties initialise in the
     * order written.
     */
    val ALL: List<Rule> = listOf(
        UnsupportedPrograms,
        UnattributedUserWritablePrograms,
        OffStoreExtensions,
        BroadReachExtensions,
    )

    /** Runs [body] on the desktop facts; without them the rule is not applicable. */
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.let(body) ?: RuleOutcome.NotApplicable

    /** An extension finding of [this] rule, with the browser and id as subject and evidence. */
    private fun BaseRule.extensionFinding(x: BrowserExtension, severity: Severity, title: String, detail: String) =
        Finding(
            ruleId = id,
            category = category,
            severity = severity,
            title = title,
            detail = detail,
            remediation = "Open the browser's extensions page and remove it if you do not use it or " +
                "do not know where it came from.",
            subjectId = "${x.browser}:${x.id}",
            evidence = buildMap {
                put("browser", x.browser)
                put("id", x.id)
                x.installType?.let { put("installType", it) }
            },
        )
}
