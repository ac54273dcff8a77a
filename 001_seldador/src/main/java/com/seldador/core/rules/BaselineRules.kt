/*
 * Holds a fixed set of Windows desktop checks, each an anonymous BaseRule subclass whose check
 * turns a DeviceSnapshot into a RuleOutcome. The outcome is Pass, Fail carrying one or more
 * Findings, NotApplicable when a needed fact is null, or DoesNotApply with a reason the user can
 * read. Every check first goes through the private facts helper, which unwraps the snapshot's
 * desktop facts and otherwise returns NotApplicable. It then reads nullable fields from hardening
 * or antivirusPosture, so a null anywhere along that chain ends as NotApplicable rather than a
 * failure. The rules keep no mutable state; they share only STANDARD_ASR, and ALL gathers them
 * into one list.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * What a stock Windows 11 machine is expected to do on its own.
 *
 * Several of these protections only exist on hardware and editions that can
 * run them. Where the facts show the machine could never have had one, the
 * rule answers "not applicable" or "does not apply" instead of a finding.
 */
object BaselineRules {

    /** The ASR rules Microsoft names as the baseline for every Windows machine. */
    val STANDARD_ASR: Map<String, String> = linkedMapOf(
        "9e6c4e1f-7d60-472f-ba1a-a39ef669e4b2" to "stealing saved passwords from Windows' sign-in process (LSASS)",
        "56a863a9-875e-4185-98a7-b882c64b5ce5" to "loading known-vulnerable signed drivers",
        "e6db77e5-3df2-4cf1-b95a-636979351e5b" to "programs hiding in WMI event subscriptions to restart themselves",
    )

    // ── Device security ──────────────────────────────────────────────────────

    val MemoryIntegrityOff: BaseRule = object : BaseRule(
        "DSK-VBS-001",
        Category.DEVICE_INTEGRITY,
        "Memory integrity protects the Windows core",
        Platforms.DESKTOP_ONLY,
    ) {
        // Each return@facts leaves only the lambda given to facts, and that lambda's value becomes
        // the rule's outcome. Only a memoryIntegrityRunning of exactly true passes. A false value
        // is excused only when memoryIntegrityAvailable is false. For example running=false with
        // available=true or available=null reaches the else branch and gives the MEDIUM finding.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            when {
                h.memoryIntegrityRunning == true -> RuleOutcome.Pass
                // This is tested before availability, so an unknown running state never turns into
                // a failure, whatever the availability flag says.
                h.memoryIntegrityRunning == null -> RuleOutcome.NotApplicable
                // Hardware that cannot run it is not counted against the machine.
                h.memoryIntegrityAvailable == false -> RuleOutcome.NotApplicable
                else -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Memory integrity is switched off",
                        detail = "This computer can run memory integrity, which stops a malicious " +
                            "driver from planting code in the core of Windows, but it is off. New Windows 11 " +
                            "installations turn it on by default; it is usually switched off because an old " +
                            "driver was incompatible with it.",
                        remediation = "Open Windows Security → Device security → Core isolation details and " +
                            "turn on Memory integrity. If Windows names an incompatible driver, updating or " +
                            "removing that driver is the fix. It needs a restart.",
                        evidence = mapOf("memoryIntegrityRunning" to "false"),
                    ),
                )
            }
        }
    }

    /**
     * Edition support is decided before running state, so the running flag only matters on an
     * edition that can run the feature.
     */
    val CredentialGuardOff: BaseRule = object : BaseRule(
        "DSK-VBS-002",
        Category.ACCOUNT_SECURITY,
        "Credential Guard isolates sign-in secrets",
        Platforms.DESKTOP_ONLY,
    ) {
        // The nested when reads credentialGuardRunning only when credentialGuardSupportedEdition
        // is true. This keeps an unsupported edition from ever failing, however its running flag
        // is set.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            when (h.credentialGuardSupportedEdition) {
                // Unknown edition support stays unknown.
                null -> RuleOutcome.NotApplicable
                // DoesNotApply carries user-facing text explaining why, unlike NotApplicable,
                // which carries nothing.
                false -> RuleOutcome.DoesNotApply(
                    "Credential Guard is not part of Windows Home editions, so there is nothing " +
                        "to turn on here. It is available on Pro, Enterprise and Education.",
                )
                // Inside this branch, false reaches the else arm and fails with LOW severity.
                true -> when (h.credentialGuardRunning) {
                    true -> RuleOutcome.Pass
                    // An unknown running state on a supported edition is not counted against the
                    // machine.
                    null -> RuleOutcome.NotApplicable
                    else -> RuleOutcome.Fail(
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = Severity.LOW,
                            title = "Credential Guard is not running",
                            detail = "This edition of Windows can keep sign-in secrets in an isolated " +
                                "area that even malware with full control of the system cannot read. It is " +
                                "not running here. Without it, a program that gains administrator rights can " +
                                "copy the secrets and reuse them on other machines.",
                            remediation = "It is turned on through Group Policy (Device Guard → Turn On " +
                                "Virtualization Based Security → Credential Guard) or by whoever manages this " +
                                "computer. It needs a restart.",
                            evidence = mapOf("credentialGuardRunning" to "false"),
                        ),
                    )
                }
            }
        }
    }

    val NoTpm: BaseRule = object : BaseRule(
        "DSK-TPM-001",
        Category.DEVICE_INTEGRITY,
        "A working security chip (TPM) is present",
        Platforms.DESKTOP_ONLY,
    ) {
        // Only a true tpmWorking passes. Any false gives one LOW finding. Its text covers a chip
        // that is missing, switched off in firmware or reporting an error, because this single
        // flag does not tell those cases apart.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            when (h.tpmWorking) {
                true -> RuleOutcome.Pass
                // Null means the fact was not gathered, so the rule stays silent rather than
                // claiming the chip is absent.
                null -> RuleOutcome.NotApplicable
                else -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "No working security chip (TPM) was found",
                        detail = "The TPM is what lets disk encryption, Windows Hello and secure " +
                            "startup keep their keys out of reach of software. Windows 11 requires one. " +
                            "It is either missing, switched off in the firmware, or reporting an error.",
                        remediation = "Most computers made since 2016 have one that can be switched on in " +
                            "the firmware settings (often called TPM, PTT or fTPM). If it shows an error in " +
                            "Device Manager under Security devices, a firmware update usually fixes it.",
                        evidence = mapOf("tpmWorking" to "false"),
                    ),
                )
            }
        }
    }

    // ── Smart App Control ────────────────────────────────────────────────────

    val SmartAppControlOff: BaseRule = object : BaseRule(
        "DSK-SAC-001",
        Category.APP_HYGIENE,
        "Smart App Control blocks untrusted apps",
        Platforms.DESKTOP_ONLY,
    ) {
        // A failure here is raised at INFO severity, and the finding's text tells the user it
        // costs no points, because the feature can only come back through a reinstall.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // The state is bound in the when so that the raw number can go into the evidence map
            // as text. Every integer other than 1 or 2 takes the else branch and fails.
            when (val state = h.smartAppControlState) {
                // Null is tested first so that an unknown state is never reported as off.
                null -> RuleOutcome.NotApplicable
                // States 1 and 2 count as switched on.
                1, 2 -> RuleOutcome.Pass
                else -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.INFO,
                        title = "Smart App Control is off",
                        detail = "Smart App Control blocks programs that are neither signed nor " +
                            "known to be safe. It is off here, as it is on most computers that were " +
                            "upgraded rather than freshly installed. This costs no points: once off, " +
                            "Windows only lets it be turned back on by reinstalling.",
                        remediation = "Nothing to do now. If you ever reset or reinstall Windows, leave " +
                            "it in evaluation mode and it will decide whether it suits you.",
                        evidence = mapOf("state" to state.toString()),
                    ),
                )
            }
        }
    }

    // ── Exploit protection and attack defenses ───────────────────────────────

    val ControlledFolderAccessOff: BaseRule = object : BaseRule(
        "DSK-CFA-001",
        Category.DATA_EXPOSURE,
        "Ransomware protection guards your folders",
        Platforms.DESKTOP_ONLY,
    ) {
        // This rule reads antivirusPosture rather than hardening, so a snapshot that has hardening
        // facts but no posture is NotApplicable here.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val posture = d.antivirusPosture ?: return@facts RuleOutcome.NotApplicable
            // The when over a Boolean? covers true, null and false, so it is exhaustive without an
            // else branch.
            when (posture.controlledFolderAccess) {
                true -> RuleOutcome.Pass
                null -> RuleOutcome.NotApplicable
                // The finding is INFO because its own text says the feature is off by default and
                // off is the platform's choice.
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.INFO,
                        title = "Ransomware protection for your folders is off",
                        detail = "Controlled folder access stops unknown programs from changing " +
                            "files in Documents, Pictures and similar folders — the files ransomware " +
                            "encrypts. It is off by default because it also blocks some legitimate " +
                            "programs until you allow them. No points: off is Microsoft's choice.",
                        remediation = "Worth turning on if you keep irreplaceable files here without a " +
                            "backup: Windows Security → Virus & threat protection → Manage ransomware " +
                            "protection. Allow a program when Windows says it was blocked.",
                        evidence = mapOf("controlledFolderAccess" to "false"),
                    ),
                )
            }
        }
    }

    val UnwantedAppsAllowed: BaseRule = object : BaseRule(
        "DSK-AV-006",
        Category.APP_HYGIENE,
        "Potentially unwanted apps are blocked",
        Platforms.DESKTOP_ONLY,
    ) {
        // The pattern is the same as the folder-access rule: posture must be present, and then the
        // nullable flag decides among pass, skip and fail.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val posture = d.antivirusPosture ?: return@facts RuleOutcome.NotApplicable
            when (posture.unwantedAppBlocking) {
                true -> RuleOutcome.Pass
                null -> RuleOutcome.NotApplicable
                // This failure is LOW rather than INFO because, as the finding explains, the
                // blocking is normally on by default, so off means a change from the default.
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "Adware and bundled junk are not being blocked",
                        detail = "Windows can block \"potentially unwanted\" software — toolbars, " +
                            "coin miners and installers that sneak extra programs in. Windows 11 turns " +
                            "this on by default; here it is off.",
                        remediation = "Windows Security → App & browser control → Reputation-based " +
                            "protection settings → turn on Potentially unwanted app blocking.",
                        evidence = mapOf("unwantedAppBlocking" to "false"),
                    ),
                )
            }
        }
    }

    val StandardAsrRulesOff: BaseRule = object : BaseRule(
        "DSK-ASR-001",
        Category.DEVICE_INTEGRITY,
        "Microsoft's standard attack surface reduction rules are on",
        Platforms.DESKTOP_ONLY,
    ) {
        // The product check runs before posture is read. A named product whose text lacks
        // "Defender", compared ignoring case, gives DoesNotApply even when posture data is
        // missing. A null product name falls through, so the rules are still checked against
        // posture.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            // Attack surface reduction is a Microsoft Defender feature.
            val product = d.antivirusProduct
            if (product != null && !product.contains("Defender", ignoreCase = true)) {
                // The product string is placed directly into the reason text shown to the user.
                return@facts RuleOutcome.DoesNotApply(
                    "Attack surface reduction is part of Microsoft Defender, and $product is the " +
                        "antivirus here.",
                )
            }
            // A missing posture means nothing was read, so the rule is skipped.
            val posture = d.antivirusPosture ?: return@facts RuleOutcome.NotApplicable
            // A null rule collection is skipped, but an empty one is a real answer and fails with
            // all three standard rules missing.
            val active = posture.asrBlockingRules ?: return@facts RuleOutcome.NotApplicable
            // filterKeys returns a LinkedHashMap that keeps STANDARD_ASR's insertion order, so
            // missing rules are listed in the map's order. For example, if active holds only the
            // first id, missing holds the second and third. The explanation then joins their two
            // descriptions with "; ", and the evidence joins their two ids with ",".
            val missing = STANDARD_ASR.filterKeys { it !in active }
            // All three standard ids must be active to pass; extra active ids beyond these three
            // are ignored.
            if (missing.isEmpty()) {
                RuleOutcome.Pass
            } else {
                // One Finding covers every missing rule, rather than one Finding per id.
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "Windows' built-in attack blockers are not switched on",
                        detail = "Microsoft Defender has attack surface reduction rules that stop " +
                            "common attack steps outright. Microsoft recommends three of them for every " +
                            "PC because they almost never get in the way. Not on here: " +
                            missing.values.joinToString("; ") + ". They are off by default, so this is " +
                            "not a sign anyone changed anything.",
                        remediation = "Turn them on with Orbitcheck's fix, or with PowerShell as " +
                            "administrator: Add-MpPreference -AttackSurfaceReductionRules_Ids <id> " +
                            "-AttackSurfaceReductionRules_Actions Enabled.",
                        evidence = mapOf("missing" to missing.keys.joinToString(",")),
                    ),
                )
            }
        }
    }

    val ExploitMitigationsOff: BaseRule = object : BaseRule(
        "DSK-EXP-001",
        Category.DEVICE_INTEGRITY,
        "System-wide exploit protections are not switched off",
        Platforms.DESKTOP_ONLY,
    ) {
        // Both hardening and its exploitMitigationsOff list must be present. Null is
        // NotApplicable, and an empty list passes.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            val off = h.exploitMitigationsOff ?: return@facts RuleOutcome.NotApplicable
            if (off.isEmpty()) {
                RuleOutcome.Pass
            } else {
                // The same names are joined twice: with ", " for the headline and with "," for the
                // evidence. For example the names X and Y give a headline ending "X, Y" and
                // evidence "X,Y".
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Exploit protection has been switched off: " + off.joinToString(", "),
                        detail = "These protections make it much harder for a malicious document " +
                            "or web page to turn a bug into control of the computer. Windows has them " +
                            "on by default, so someone or something switched them off for every program.",
                        remediation = "Windows Security → App & browser control → Exploit protection " +
                            "settings → System settings, and set each one back to \"Use default (On)\".",
                        evidence = mapOf("off" to off.joinToString(",")),
                    ),
                )
            }
        }
    }

    // ── Network and file sharing ─────────────────────────────────────────────

    val FileSharingUnprotected: BaseRule = object : BaseRule(
        "DSK-SMB-001",
        Category.NETWORK,
        "File sharing is signed and refuses anonymous shares",
        Platforms.DESKTOP_ONLY,
    ) {
        // Unlike the single-value rules, this one can fail with two separate Findings, one for
        // guest access and one for signing. They are collected into a list and passed together to
        // Fail.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // The rule is NotApplicable only when all three SMB facts are missing. If any one is
            // known, the null ones are ignored, because only explicit true or false values add
            // findings.
            if (h.smbClientRequiresSigning == null
                && h.smbServerRequiresSigning == null
                && h.smbInsecureGuestLogons == null
            ) {
                return@facts RuleOutcome.NotApplicable
            }
            val findings = buildList {
                // Only an explicit true adds the guest finding, so null counts the same as false
                // here. This Finding passes a short string as its last positional argument instead
                // of a named evidence map.
                if (h.smbInsecureGuestLogons == true) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "This computer will open network shares that ask for no password",
                        detail = "Windows is set to connect to file shares as an anonymous guest. " +
                            "Anyone on the same network can set up such a share, and because nothing is " +
                            "signed, they can also sit in the middle of a connection and swap the files " +
                            "you open. Windows 11 Pro and Enterprise turn this off by default; Home " +
                            "still ships with it on, so on Home this is not a sign anything was " +
                            "changed.",
                        remediation = "Unless an old NAS or media box needs it, turn it off: in an " +
                            "administrator PowerShell, Set-SmbClientConfiguration -EnableInsecureGuestLogons " +
                            "\$false. If a device stops working, give it a username and password instead.",
                        "insecureGuest",
                    ),
                )
                // listOfNotNull with takeIf keeps a label only for a side that is explicitly
                // false. For example client=false with server=null gives [outgoing] and a headline
                // ending "(outgoing)". Both false gives "(outgoing and incoming)".
                val unsigned = listOfNotNull(
                    "outgoing".takeIf { h.smbClientRequiresSigning == false },
                    "incoming".takeIf { h.smbServerRequiresSigning == false },
                )
                // Both unsigned sides share one Finding, so two unsigned directions still add only
                // one signing finding.
                if (unsigned.isNotEmpty()) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "File-sharing traffic is not required to be signed " +
                            "(${unsigned.joinToString(" and ")})",
                        detail = "Signing proves a file-sharing message was not altered on the " +
                            "way. Without it, someone on the same network can relay or tamper with " +
                            "connections. Windows 11 24H2 requires it by default.",
                        remediation = "In an administrator PowerShell: Set-SmbClientConfiguration " +
                            "-RequireSecuritySignature \$true and Set-SmbServerConfiguration " +
                            "-RequireSecuritySignature \$true.",
                        "signing",
                    ),
                )
            }
            // The rule passes when neither check added anything. For example guest=false with both
            // signing flags true or null passes, even if some of the facts were unknown.
            if (findings.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(findings)
        }
    }

    val SharedPrinterSpooler: BaseRule = object : BaseRule(
        "DSK-SPOOL-001",
        Category.NETWORK,
        "The printer service is not shared to the network",
        Platforms.DESKTOP_ONLY,
    ) {
        // The decision has two levels. A stopped print spooler passes without the share count
        // being read. A running spooler passes only with zero shared printers.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            when (h.printSpoolerRunning) {
                null -> RuleOutcome.NotApplicable
                false -> RuleOutcome.Pass
                // sharedPrinterCount is read only when the spooler is running. A null count there
                // is NotApplicable even though the spooler state was known.
                true -> when (val shared = h.sharedPrinterCount) {
                    null -> RuleOutcome.NotApplicable
                    // Exactly 0 passes. Any other value fails, and the count appears in both the
                    // headline and the evidence, so 2 gives "A printer is shared to the network
                    // (2)".
                    0 -> RuleOutcome.Pass
                    else -> RuleOutcome.Fail(
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = Severity.LOW,
                            title = "A printer is shared to the network ($shared)",
                            detail = "Sharing a printer makes the Windows printer service answer " +
                                "other computers. That service is where the 2021 PrintNightmare flaws " +
                                "were, which let a network visitor run code as the system. Patched, " +
                                "but it is the kind of door worth keeping shut when it is not needed.",
                            remediation = "If nobody else prints through this computer, stop sharing: " +
                                "Settings → Printers & scanners → the printer → Printer properties → " +
                                "Sharing, and untick \"Share this printer\".",
                            evidence = mapOf("sharedPrinters" to shared.toString()),
                        ),
                    )
                }
            }
        }
    }

    // ── Accounts and administration ──────────────────────────────────────────

    val NoAccountLockout: BaseRule = object : BaseRule(
        "DSK-PWD-003",
        Category.ACCOUNT_SECURITY,
        "Repeated password guessing locks the account",
        Platforms.DESKTOP_ONLY,
    ) {
        // The rule needs a known lockoutThreshold. The values 1 to 10 pass, matching the default
        // named in the comment below. A threshold of 0 means no lockout and fails at MEDIUM. Any
        // other value, such as 50, fails at LOW with the headline "Accounts only lock after 50
        // wrong passwords".
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            val threshold = h.lockoutThreshold ?: return@facts RuleOutcome.NotApplicable
            when {
                // Windows 11 locks after 10 wrong attempts by default.
                threshold in 1..10 -> RuleOutcome.Pass
                else -> {
                    // The one off flag chooses the severity, headline and explanation together, so
                    // the three always describe the same case.
                    val off = threshold == 0
                    RuleOutcome.Fail(
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = if (off) Severity.MEDIUM else Severity.LOW,
                            title = if (off) "Passwords can be guessed without limit"
                                else "Accounts only lock after $threshold wrong passwords",
                            detail = if (off) {
                                "Nothing stops someone trying password after password on a local " +
                                    "account — at the keyboard, or over the network if sharing or " +
                                    "remote access is on. Windows 11 locks an account after 10 wrong " +
                                    "attempts by default; that has been switched off here."
                            } else {
                                "The limit is higher than Windows' default of 10, which gives " +
                                    "someone guessing passwords more attempts than they need."
                            },
                            remediation = "In an administrator Command Prompt: net accounts " +
                                "/lockoutthreshold:10. It only affects local accounts; a Microsoft " +
                                "account is protected by Microsoft's own limits.",
                            evidence = mapOf("lockoutThreshold" to threshold.toString()),
                        ),
                    )
                }
            }
        }
    }

    val BuiltinAdministratorEnabled: BaseRule = object : BaseRule(
        "DSK-ADM-002",
        Category.ACCOUNT_SECURITY,
        "The built-in Administrator account is disabled",
        Platforms.DESKTOP_ONLY,
    ) {
        // enabled is bound so the evidence can carry its text form. On the failing branch this
        // text is always "true".
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            when (val enabled = h.builtinAdministratorEnabled) {
                null -> RuleOutcome.NotApplicable
                false -> RuleOutcome.Pass
                // The failure is MEDIUM, the same level used for memory integrity and for a
                // lockout threshold of 0.
                true -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "The built-in Administrator account is switched on",
                        detail = "Every Windows computer has this account, with the same name, " +
                            "and it is exempt from account lockout — so it can be guessed at " +
                            "indefinitely. It also skips the User Account Control prompt. Windows " +
                            "ships it disabled.",
                        remediation = "Use your own account for administration and disable this one: " +
                            "in an administrator Command Prompt, net user Administrator /active:no.",
                        evidence = mapOf("builtinAdministratorEnabled" to enabled.toString()),
                    ),
                )
            }
        }
    }

    // ── Device and driver smells ─────────────────────────────────────────────

    val UnquotedServicePaths: BaseRule = object : BaseRule(
        "DSK-SVC-001",
        Category.DEVICE_INTEGRITY,
        "No service can be hijacked through an unquoted path",
        Platforms.DESKTOP_ONLY,
    ) {
        // Both hardening and the list of service names must be present. Null is NotApplicable, and
        // an empty list passes.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            val names = h.unquotedServicePaths ?: return@facts RuleOutcome.NotApplicable
            if (names.isEmpty()) {
                RuleOutcome.Pass
            } else {
                // Fail takes the list built by names.map, so each service gets its own MEDIUM
                // Finding; three names give three findings. Each finding names its service in the
                // headline and remediation and passes the name as its last positional argument.
                RuleOutcome.Fail(
                    names.map { name ->
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = Severity.MEDIUM,
                            title = "Service \"$name\" can be hijacked through its path",
                            detail = "Its program path contains a space and is not in quotes. When " +
                                "Windows starts it, it tries each shorter version of the path first — so " +
                                "a program placed at the right spot runs with the service's full system " +
                                "rights. It is a mistake by the software's installer.",
                            remediation = "Update or reinstall the program that owns \"$name\"; current " +
                                "versions usually fix the path. Otherwise the service's ImagePath in the " +
                                "registry can be wrapped in quotes by an administrator.",
                            name,
                        )
                    },
                )
            }
        }
    }

    // ── PowerShell and logging ───────────────────────────────────────────────

    val PowerShellLoggingOff: BaseRule = object : BaseRule(
        "DSK-PS-002",
        Category.APP_HYGIENE,
        "PowerShell activity is recorded",
        Platforms.DESKTOP_ONLY,
    ) {
        // A false value fails only at INFO severity: the finding's text says logging records an
        // attack rather than preventing one, so it costs no points.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            when (h.powerShellScriptBlockLogging) {
                true -> RuleOutcome.Pass
                null -> RuleOutcome.NotApplicable
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.INFO,
                        title = "PowerShell commands are not being recorded",
                        detail = "Most modern attacks on Windows run through PowerShell. " +
                            "Script-block logging keeps a record of what was run, which is what an " +
                            "investigator looks for afterwards. It is off by default. No points: it " +
                            "records an attack rather than preventing one.",
                        remediation = "Group Policy → Administrative Templates → Windows Components → " +
                            "Windows PowerShell → Turn on PowerShell Script Block Logging.",
                        evidence = mapOf("scriptBlockLogging" to "false"),
                    ),
                )
            }
        }
    }

    /**
     * ALL is declared after every rule val. Kotlin runs an object's property initialisers in
     * declaration order, so moving this list above any rule would put null into it. A rule defined
     * above but not added here is left out of ALL.
     */
    val ALL: List<Rule> = listOf(
        MemoryIntegrityOff,
        CredentialGuardOff,
        NoTpm,
        SmartAppControlOff,
        ControlledFolderAccessOff,
        UnwantedAppsAllowed,
        StandardAsrRulesOff,
        ExploitMitigationsOff,
        FileSharingUnprotected,
        SharedPrinterSpooler,
        NoAccountLockout,
        BuiltinAdministratorEnabled,
        UnquotedServicePaths,
        PowerShellLoggingOff,
    )

    /** Runs [body] on the desktop facts; without them the rule is not applicable. */
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.let(body) ?: RuleOutcome.NotApplicable
}
