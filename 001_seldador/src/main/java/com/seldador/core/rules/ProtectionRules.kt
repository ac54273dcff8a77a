/*
 * Holds the desktop checks on the computer's own protection: the antivirus (real-time protection,
 * definition age, its protective features, tamper protection, active detections), app reputation,
 * vulnerable drivers, the old PowerShell engine, Office macros, and system updates. Each rule is a
 * BaseRule singleton whose check returns NotApplicable when the fact it reads is null, Pass or
 * DoesNotApply when the fact holds nothing to flag, and Fail with one or more Findings otherwise.
 * Checks of Microsoft Defender's own features answer DoesNotApply when another antivirus is the
 * one in charge, the same way the attack-surface rule in BaselineRules does.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * Whether the computer's protection is switched on and current.
 */
object ProtectionRules {

    /** Definitions older than this many days are stale; Defender itself calls them out of date after 7. */
    private const val SIGNATURE_DAYS = 7

    /** XProtect is updated by Apple every few weeks, so its bundle ages more before it is stale. */
    private const val XPROTECT_SIGNATURE_DAYS = 45

    /** More than this many days without an installed update means at least one monthly round was missed. */
    private const val UPDATE_DAYS = 45

    // ── Antivirus ────────────────────────────────────────────────────────────

    val RealtimeProtectionOff: BaseRule = object : BaseRule(
        id = "DSK-AV-001",
        category = Category.DEVICE_INTEGRITY,
        title = "Real-time antivirus protection is on",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The collector leaves the flag null when another product is registered, because
        // Defender's own flag then says nothing about the protection in force. The product goes
        // into the evidence when known; the fix reads it to stay away from other products.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val on = d.antivirusRealtimeEnabled ?: return@facts RuleOutcome.NotApplicable
            // The fact was read and the flag is true, so protection is in force and nothing is
            // reported.
            if (on) return@facts RuleOutcome.Pass
            // The fallback name is used only in the title. When the product is unknown, the title
            // reads "Real-time protection is off in Microsoft Defender", but the evidence map gets
            // no product entry.
            val product = d.antivirusProduct ?: "Microsoft Defender"
            // A single finding at HIGH severity, because a fact of false means the protection is
            // known to be off, not merely unread.
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.HIGH,
                    title = "Real-time protection is off in $product",
                    detail = "Files are no longer checked as they are opened, downloaded or run, so " +
                        "malware can start before any scan sees it. Malware switches this off as one " +
                        "of its first steps.",
                    remediation = "Windows Security → Virus & threat protection → Manage settings → " +
                        "Real-time protection: On, or Seldador's fix.",
                    evidence = buildMap {
                        // The value is the literal string "false", because evidence values are
                        // strings. A true flag never reaches this point, since it returned Pass
                        // above.
                        put("realtime", "false")
                        // The product key is added only when the collector named one. Code that
                        // reads the evidence must therefore handle a map holding only the realtime
                        // key.
                        d.antivirusProduct?.let { put("product", it) }
                    },
                ),
            )
        }
    }

    /**
     * Flags definitions older than a threshold. The threshold depends on which product reported
     * them.
     */
    val StaleDefinitions: BaseRule = object : BaseRule(
        id = "DSK-AV-002",
        category = Category.DEVICE_INTEGRITY,
        title = "Malware definitions are up to date",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null age means the age was never read and gives NotApplicable. An age of zero is real
        // data and passes.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val age = d.antivirusSignatureAgeDays ?: return@facts RuleOutcome.NotApplicable
            // Unlike the real-time rule, this fallback is generic. It appears in the detail text
            // and is also stored as the evidence product, so the evidence always has a product
            // key.
            val product = d.antivirusProduct ?: "The antivirus"
            // The match is on the substring "XProtect", ignoring case. A null product became "The
            // antivirus" above, so it gets the 7-day limit. For example, an XProtect bundle 30
            // days old passes here, while any other product at 30 days fails.
            val limit = if (product.contains("XProtect", ignoreCase = true)) XPROTECT_SIGNATURE_DAYS else SIGNATURE_DAYS
            // The limit is inclusive. With the 7-day limit, an age of 7 passes and 8 fails. With
            // the 45-day limit, 45 passes and 46 fails.
            if (age <= limit) return@facts RuleOutcome.Pass
            // The remediation follows the operating system, not the product. Only macOS gets the
            // Software Update steps, and every other OS gets the Windows Security steps.
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Malware definitions are $age days old",
                    detail = "$product recognises malware from definitions it downloads, normally " +
                        "several times a week. These have not been updated for $age days, so " +
                        "anything newer passes unrecognised.",
                    remediation = if (d.os == DesktopOs.MACOS) {
                        "System Settings → General → Software Update → Automatic updates, and turn " +
                            "on \"Install Security Responses and system files\"."
                    } else {
                        "Windows Security → Virus & threat protection → Protection updates → Check " +
                            "for updates, or Seldador's fix."
                    },
                    evidence = mapOf("ageDays" to age.toString(), "product" to product),
                ),
            )
        }
    }

    /**
     * Defender's behaviour monitoring, download scanning and network inspection, one finding per
     * feature that is off. The subjects are the feature names the fix matches.
     */
    val DefenderFeaturesOff: BaseRule = object : BaseRule(
        id = "DSK-AV-003",
        category = Category.DEVICE_INTEGRITY,
        title = "Microsoft Defender's protections are all on",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // One Fail can carry several findings here, one for each Defender feature that is switched
        // off.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            otherAntivirus(d)?.let { return@facts it }
            // The other-antivirus check runs before the posture is read. A non-Defender product
            // therefore gives DoesNotApply even when no posture was collected.
            val p = d.antivirusPosture ?: return@facts RuleOutcome.NotApplicable
            // Each pair holds a display name and a nullable flag. The display name also becomes
            // the finding's subjectId and evidence, so renaming it changes what the fix matches.
            val features = listOf(
                "behaviour monitoring" to p.behaviourMonitoringEnabled,
                "download and attachment scanning" to p.downloadScanningEnabled,
                "network inspection" to p.networkInspectionEnabled,
            )
            // NotApplicable is returned only when none of the three flags was read. If some were
            // read and some were not, the unread ones are ignored: one true and two nulls gives
            // Pass.
            if (features.all { it.second == null }) return@facts RuleOutcome.NotApplicable
            // Only an explicit false counts as off, so a null flag is never reported. The names
            // keep the order of the list above.
            val off = features.filter { it.second == false }.map { it.first }
            // Every flag that was read is true, so nothing is reported.
            if (off.isEmpty()) return@facts RuleOutcome.Pass
            // For example, if behaviour monitoring and network inspection are false, the result is
            // a Fail holding two MEDIUM findings with those two subjects.
            RuleOutcome.Fail(
                off.map { feature ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Microsoft Defender's $feature is off",
                        detail = "This part of Defender catches what file scanning alone misses: " +
                            "programs acting like malware, harmful downloads and attachments, and " +
                            "known attacks arriving over the network. It is on by default.",
                        remediation = "Use Seldador's fix to turn it back on. If it switches off " +
                            "again, a policy or another program is doing it.",
                        subjectId = feature,
                        evidence = mapOf("feature" to feature, "enabled" to "false"),
                    )
                },
            )
        }
    }

    /**
     * Checks that Defender's tamper protection is on. Like the feature rule, it steps aside when
     * another product is the antivirus.
     */
    val TamperProtectionOff: BaseRule = object : BaseRule(
        id = "DSK-AV-004",
        category = Category.DEVICE_INTEGRITY,
        title = "Tamper protection guards the antivirus settings",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The order of the two guards matters: the product check comes first, then the posture.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            otherAntivirus(d)?.let { return@facts it }
            // A missing posture object and a missing flag inside it both give NotApplicable, so an
            // unread value is never treated as a pass.
            val p = d.antivirusPosture ?: return@facts RuleOutcome.NotApplicable
            // The when covers all three states of the nullable Boolean, so no else branch is
            // needed.
            when (p.tamperProtectionEnabled) {
                // A posture was read, but this one setting was not.
                null -> RuleOutcome.NotApplicable
                // Tamper protection is confirmed on.
                true -> RuleOutcome.Pass
                // Off is reported at MEDIUM severity, with a single finding.
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Tamper protection is off",
                        detail = "Tamper protection stops programs from switching Defender's " +
                            "protections off behind your back. Without it, malware with " +
                            "administrator rights can quietly disable the antivirus.",
                        remediation = "Windows Security → Virus & threat protection → Manage settings " +
                            "→ Tamper Protection: On.",
                        evidence = mapOf("tamperProtection" to "false"),
                    ),
                )
            }
        }
    }

    /**
     * Reports detections that Defender still lists as active.
     */
    val ActiveThreats: BaseRule = object : BaseRule(
        id = "DSK-AV-005",
        category = Category.DEVICE_INTEGRITY,
        title = "The antivirus has no unresolved detections",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Detections Defender has not yet dealt with count whatever antivirus is registered.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val threats = d.antivirusPosture?.activeThreatNames ?: return@facts RuleOutcome.NotApplicable
            // An empty list means the threats were read and none are outstanding, which differs
            // from a null list, the NotApplicable case above.
            if (threats.isEmpty()) return@facts RuleOutcome.Pass
            // The title adds a plural "s" only when the count is not 1: one name gives "1 threat",
            // three give "3 threats". All names are joined with ", " in both the detail and the
            // evidence.
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.HIGH,
                    title = "Microsoft Defender found ${threats.size} threat${if (threats.size == 1) "" else "s"} it has not dealt with",
                    detail = "Still active: ${threats.joinToString(", ")}. Until they are " +
                        "quarantined or removed they may be running.",
                    remediation = "Windows Security → Virus & threat protection → Current threats → " +
                        "Start actions, or Seldador's fix.",
                    evidence = mapOf("threats" to threats.joinToString(", ")),
                ),
            )
        }
    }

    // ── Apps, drivers and scripts ────────────────────────────────────────────

    val AppReputationOff: BaseRule = object : BaseRule(
        id = "DSK-REP-001",
        category = Category.APP_HYGIENE,
        title = "Downloaded apps are checked before they run",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // SmartScreen on Windows and Gatekeeper on macOS fill the same fact.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val on = d.appReputationEnabled ?: return@facts RuleOutcome.NotApplicable
            // The feature is known to be on, so the rule passes.
            if (on) return@facts RuleOutcome.Pass
            // Only macOS takes the Gatekeeper wording and the Terminal remediation. Every other OS
            // value takes the SmartScreen wording and the Windows Security steps.
            val mac = d.os == DesktopOs.MACOS
            // The chosen name is used in both the title and the detail, so the two always agree.
            val name = if (mac) "Gatekeeper" else "SmartScreen"
            // A single MEDIUM finding is returned, whichever OS produced the fact.
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "$name is off",
                    detail = "$name warns before a downloaded program that is unknown or known to be " +
                        "harmful runs for the first time. With it off, nothing stands between a " +
                        "double-click and the program.",
                    remediation = if (mac) {
                        "In Terminal: sudo spctl --master-enable, then check System Settings → " +
                            "Privacy & Security → Allow applications from."
                    } else {
                        "Windows Security → App & browser control → Reputation-based protection, or " +
                            "Seldador's fix."
                    },
                    evidence = mapOf("appReputation" to "false"),
                ),
            )
        }
    }

    /**
     * Reports drivers from the loaded-vulnerable list. Because a null list is also used when no
     * intel is available, a missing list never fails the rule.
     */
    val VulnerableDriversLoaded: BaseRule = object : BaseRule(
        id = "DSK-DRV-001",
        category = Category.DEVICE_INTEGRITY,
        title = "No driver known to be exploitable is loaded",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Null both when drivers were not read and when no driver intel is loaded.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val drivers = d.loadedVulnerableDrivers ?: return@facts RuleOutcome.NotApplicable
            // An empty list means the drivers were checked against the intel and none matched.
            if (drivers.isEmpty()) return@facts RuleOutcome.Pass
            // All matching drivers go into one HIGH finding, not one finding each. The title joins
            // them with ", " and the evidence with "," (no space), so two drivers a and b give "a,
            // b" and "a,b".
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.HIGH,
                    title = "A driver known to be exploitable is loaded: ${drivers.joinToString(", ")}",
                    detail = "These drivers are signed and legitimate, but have flaws that let any " +
                        "program with administrator rights run code inside Windows' core — the usual " +
                        "way malware switches off antivirus.",
                    remediation = "Update or remove the program the driver came with, and turn on " +
                        "Microsoft's vulnerable driver blocklist (Seldador's fix).",
                    evidence = mapOf("drivers" to drivers.joinToString(",")),
                ),
            )
        }
    }

    /**
     * Checks whether the old PowerShell 2.0 engine is present, read from the hardening facts.
     */
    val PowerShell2Present: BaseRule = object : BaseRule(
        id = "DSK-PS-001",
        category = Category.APP_HYGIENE,
        title = "The old PowerShell 2.0 engine is removed",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The outcome depends on two levels of nullability: the hardening object and the flag
        // inside it.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // The flag here means "present", so the true and false branches are the reverse of the
            // real-time and tamper rules.
            when (h.powerShellV2Present) {
                // The engine's presence was not read.
                null -> RuleOutcome.NotApplicable
                // The engine is absent, so the rule passes.
                false -> RuleOutcome.Pass
                // This is the only LOW severity finding in this group.
                true -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "The old PowerShell 2.0 engine is installed",
                        detail = "PowerShell 2.0 predates the logging and scanning of newer versions. " +
                            "Attackers start it on purpose so that what they run is neither recorded " +
                            "nor checked.",
                        remediation = "Windows Features → untick Windows PowerShell 2.0, or Seldador's fix.",
                        evidence = mapOf("powerShellV2" to "present"),
                    ),
                )
            }
        }
    }

    /**
     * Reports Office macro settings that the collector recorded as changed from the default.
     */
    val WeakOfficeMacros: BaseRule = object : BaseRule(
        id = "DSK-OFF-001",
        category = Category.APP_HYGIENE,
        title = "Office blocks macros from the internet",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The check works the same way whichever OS the facts came from.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val weak = d.hardening?.weakOfficeMacroSettings ?: return@facts RuleOutcome.NotApplicable
            // An empty list means the settings were read and all are at their defaults. A null
            // list, or a null hardening object, gives NotApplicable instead.
            if (weak.isEmpty()) return@facts RuleOutcome.Pass
            // One finding lists every weakened setting. The same "; "-joined text appears in the
            // detail and the evidence, so two settings x and y show as "x; y".
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Office macro protection is weakened",
                    detail = "Changed from the default: ${weak.joinToString("; ")}. Macros in " +
                        "documents from e-mail and downloads are still one of the most common ways " +
                        "in.",
                    remediation = "Use Seldador's fix to put your settings back to the default, or " +
                        "Office → File → Options → Trust Center.",
                    evidence = mapOf("settings" to weak.joinToString("; ")),
                ),
            )
        }
    }

    // ── System updates ───────────────────────────────────────────────────────

    val AutomaticUpdatesOff: BaseRule = object : BaseRule(
        id = "DSK-UPD-001",
        category = Category.SYSTEM_UPDATES,
        title = "System updates install automatically",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Reads a single tri-state flag with no other guard, so all three OS values can reach the
        // Fail branch.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            when (d.automaticUpdatesEnabled) {
                // Whether updates install automatically was not read.
                null -> RuleOutcome.NotApplicable
                // Updates install automatically, so the rule passes.
                true -> RuleOutcome.Pass
                // The remediation text is chosen by OS. The when below has no else branch, so it
                // must name every DesktopOs value.
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "System updates do not install automatically",
                        detail = "Security fixes wait until someone installs them by hand. Most " +
                            "attacks use flaws that were fixed weeks or months earlier.",
                        remediation = when (d.os) {
                            // On Windows, the text points to Seldador's fix for the blocking
                            // policy before the Settings page.
                            DesktopOs.WINDOWS -> "Use Seldador's fix to clear the policy that stops " +
                                "Windows Update, then check Settings → Windows Update."
                            // On macOS, the text points to the Automatic updates setting in System
                            // Settings.
                            DesktopOs.MACOS -> "System Settings → General → Software Update → " +
                                "Automatic updates."
                            // On Linux, the text gives commands for two distribution families
                            // instead of a settings path.
                            DesktopOs.LINUX -> "Turn on unattended upgrades (Debian/Ubuntu: sudo " +
                                "dpkg-reconfigure unattended-upgrades; Fedora: dnf-automatic)."
                        },
                        evidence = mapOf("automaticUpdates" to "false"),
                    ),
                )
            }
        }
    }

    /**
     * Reports a positive count of updates that were found but not yet installed.
     */
    val PendingUpdates: BaseRule = object : BaseRule(
        id = "DSK-UPD-002",
        category = Category.SYSTEM_UPDATES,
        title = "No updates are waiting to be installed",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null count means the updates were never counted.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val pending = d.pendingSecurityUpdates ?: return@facts RuleOutcome.NotApplicable
            // Using <= 0 rather than == 0 means zero and any negative count both pass.
            if (pending <= 0) return@facts RuleOutcome.Pass
            // The title picks its verb from the count: 1 gives "1 update is waiting to be
            // installed", and 2 gives "2 updates are waiting to be installed".
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "$pending update${if (pending == 1) " is" else "s are"} waiting to be installed",
                    detail = "Windows Update has found updates that are not installed yet. The flaws " +
                        "they fix are public from the day they are released.",
                    remediation = "Settings → Windows Update → Install now, then restart.",
                    evidence = mapOf("pending" to pending.toString()),
                ),
            )
        }
    }

    /**
     * The rule's title puts the constant into the text, so it reads "Updates were installed in the
     * last 45 days" and follows any change to UPDATE_DAYS.
     */
    val UpdatesStale: BaseRule = object : BaseRule(
        id = "DSK-UPD-003",
        category = Category.SYSTEM_UPDATES,
        title = "Updates were installed in the last $UPDATE_DAYS days",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Reads only the day count. The OS is used later, for the remediation text alone.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val days = d.daysSinceLastUpdate ?: return@facts RuleOutcome.NotApplicable
            // The limit is inclusive: 45 days passes and 46 fails. The same count appears in the
            // title, the detail and the evidence.
            if (days <= UPDATE_DAYS) return@facts RuleOutcome.Pass
            // A single MEDIUM finding is returned, with the day count stored as a string in the
            // evidence.
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "No update has been installed for $days days",
                    detail = "Security fixes come out at least monthly. A computer that has not " +
                        "installed any for $days days is missing fixes for flaws that are publicly known.",
                    remediation = when (d.os) {
                        // On Windows, the text also offers Seldador's fix.
                        DesktopOs.WINDOWS -> "Settings → Windows Update → Check for updates, or " +
                            "Seldador's fix."
                        // On macOS, the text points to the Software Update page.
                        DesktopOs.MACOS -> "System Settings → General → Software Update."
                        // On Linux, the text gives an apt command only as an example, since
                        // updaters differ between distributions.
                        DesktopOs.LINUX -> "Run the system's software updater (for example sudo apt " +
                            "update && sudo apt upgrade)."
                    },
                    evidence = mapOf("daysSinceLastUpdate" to days.toString()),
                ),
            )
        }
    }

    /**
     * ALL is declared after every rule val, because an object's properties initialise in the
     * order written.
     */
    val ALL: List<Rule> = listOf(
        RealtimeProtectionOff,
        StaleDefinitions,
        DefenderFeaturesOff,
        TamperProtectionOff,
        ActiveThreats,
        AppReputationOff,
        VulnerableDriversLoaded,
        PowerShell2Present,
        WeakOfficeMacros,
        AutomaticUpdatesOff,
        PendingUpdates,
        UpdatesStale,
    )

    /** Runs [body] on the desktop facts; without them the rule is not applicable. */
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.let(body) ?: RuleOutcome.NotApplicable

    /**
     * DoesNotApply when a product other than Microsoft Defender is the antivirus, because
     * Defender's own settings then do not describe the protection in force; null otherwise.
     */
    private fun otherAntivirus(d: DesktopFacts): RuleOutcome? {
        // An unknown product returns null, so the calling rule goes on to read Defender's own
        // posture as if Defender were in charge.
        val product = d.antivirusProduct ?: return null
        // Any product name containing "Defender", ignoring case, counts as Defender and lets the
        // rule continue.
        if (product.contains("Defender", ignoreCase = true)) return null
        // Any other name produces DoesNotApply with the product named in the reason. The callers
        // return it as their outcome through the let on their first line.
        return RuleOutcome.DoesNotApply("This is a Microsoft Defender setting, and $product is the antivirus here.")
    }
}
