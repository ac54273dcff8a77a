/*
 * Holds the desktop checks on who can get in: the administrator prompt, sign-in secrets kept in
 * memory or on disk, administrator and password-less accounts, the Guest account, locking on wake,
 * and removable drives. Each rule is a BaseRule singleton whose check returns NotApplicable when
 * the fact it reads is null, Pass or DoesNotApply when the fact holds nothing to flag, and Fail
 * with one or more Findings otherwise. Subjects are the values the fix catalogue matches, so a
 * finding the catalogue has no fix for carries a subject of its own.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * Accounts, sign-in secrets and physical access. The Windows hardening facts feed the first
 * rules; accounts, lock on wake and the firewall-independent facts come from every collector.
 */
object AccessRules {

    // ── Administrator prompt and sign-in secrets ─────────────────────────────

    /**
     * Up to three findings: UAC off (subject uac), elevation without asking (subject
     * consentPrompt), and a prompt other programs can click (subject secureDesktop).
     */
    val AdminPromptWeakened: BaseRule = object : BaseRule(
        id = "DSK-UAC-001",
        category = Category.ACCOUNT_SECURITY,
        title = "Administrator rights are asked for, on a screen other programs cannot touch",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Goes through facts first, so a snapshot without desktop facts is NotApplicable; desktop
        // facts without hardening are NotApplicable too, before any UAC setting is looked at.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // The rule gives up only when all three UAC settings are unread. If any one was read,
            // it goes on, and each finding below tests its own setting, so an unread setting never
            // adds a finding by itself.
            if (h.uacEnabled == null && h.uacConsentPrompt == null && h.uacSecureDesktop == null) {
                return@facts RuleOutcome.NotApplicable
            }
            // buildList collects zero to three findings in a fixed order: UAC off, silent
            // elevation, prompt on the normal desktop. Example: uacEnabled=false with
            // consentPrompt=false gives only the UAC finding, because the other two need
            // uacEnabled not to be false.
            val findings = buildList {
                // Only an explicit false counts. A null (unread) uacEnabled adds nothing here, but
                // it still lets the two prompt checks below run.
                if (h.uacEnabled == false) add(
                    finding(
                        Severity.HIGH, "User Account Control is switched off",
                        "Every program you start runs with full administrator rights, without " +
                            "asking. Anything that gets onto this computer can change all of it.",
                        "Turn it back on: Control Panel → User Accounts → Change User Account " +
                            "Control settings, then restart.",
                        "uac", "enableLua",
                    ),
                )
                // With UAC off the prompt settings change nothing, so they are only reported with
                // UAC on or unknown.
                if (h.uacEnabled != false && h.uacConsentPrompt == false) add(
                    finding(
                        Severity.MEDIUM, "Programs get administrator rights without asking",
                        "The administrator prompt is set to elevate silently. A program that wants " +
                            "to change the system no longer needs you to click Yes.",
                        "Control Panel → User Accounts → Change User Account Control settings, and " +
                            "move the slider back to the default (second from the top).",
                        "consentPrompt", "consentPrompt",
                    ),
                )
                // Same guard as the consent prompt. With uacEnabled null and secureDesktop=false,
                // this LOW finding appears on its own, with subject secureDesktop.
                if (h.uacEnabled != false && h.uacSecureDesktop == false) add(
                    finding(
                        Severity.LOW, "The administrator prompt can be clicked by other programs",
                        "The prompt normally appears on a separate, dimmed screen that no program " +
                            "can reach. Here it shows on the normal desktop, where a program can " +
                            "press Yes for you.",
                        "Use Seldador's fix, or set the UAC slider back to the default.",
                        "secureDesktop", "secureDesktop",
                    ),
                )
            }
            // Pass needs at least one setting read and none flagged. For example, uacEnabled=null,
            // consentPrompt=true and secureDesktop=null passes. Fail carries the list in the order
            // it was built.
            if (findings.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(findings)
        }

        /** One finding of this rule; [key] names the setting in the evidence, with the value "off". */
        private fun finding(sev: Severity, title: String, detail: String, fix: String, subject: String, key: String) =
            Finding(id, category, sev, title, detail, fix, subject, mapOf(key to "off"))
    }

    /** WDigest keeping passwords readable (subject wdigest) and LSA protection off (subject lsa). */
    val SignInSecretsExposed: BaseRule = object : BaseRule(
        id = "DSK-CRED-001",
        category = Category.ACCOUNT_SECURITY,
        title = "Sign-in secrets in memory are protected",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Reads hardening facts the same way as the UAC rule: missing desktop facts or missing
        // hardening both end in NotApplicable.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // One read setting is enough to go on; only both unread makes the rule uncheckable.
            if (h.wdigestPlaintext == null && h.lsaProtection == null) return@facts RuleOutcome.NotApplicable
            // At most two findings, wdigest before lsa. Each reacts only to its own setting, so
            // wdigestPlaintext=null with lsaProtection=false gives the lsa finding alone.
            val findings = buildList {
                // Only true flags here; false and null leave WDigest out. The evidence value is
                // written as a fixed text rather than read from the facts, since true is the only
                // way into this branch.
                if (h.wdigestPlaintext == true) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "Your password is kept in memory in readable form",
                        detail = "WDigest is set to keep the plain-text password of everyone who signs " +
                            "in. Any program that gets administrator rights can read it and reuse it " +
                            "elsewhere. Windows has had this off since 2014; switching it on is a " +
                            "known step in attacks.",
                        remediation = "Use Seldador's fix (UseLogonCredential=0), then sign out and in.",
                        subjectId = "wdigest",
                        evidence = mapOf("UseLogonCredential" to "1"),
                    ),
                )
                // Only an explicit false flags; true and null add nothing. The evidence records
                // RunAsPPL as the fixed text 0 for the same reason as above.
                if (h.lsaProtection == false) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "Windows' store of sign-in details is not protected",
                        detail = "LSA protection stops other programs, even administrator ones, from " +
                            "reading the process that holds sign-in details. It is off here.",
                        remediation = "Turn on Windows Security → Device security → Core isolation → " +
                            "Local Security Authority protection, or use Seldador's fix. Needs a restart.",
                        subjectId = "lsa",
                        evidence = mapOf("RunAsPPL" to "0"),
                    ),
                )
            }
            // Pass here means every read value was harmless, for example wdigestPlaintext=false
            // with lsaProtection=null.
            if (findings.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(findings)
        }
    }

    /**
     * Produces at most one finding and gives it no subject, so its key is the bare rule id.
     */
    val StoredAutoLogonPassword: BaseRule = object : BaseRule(
        id = "DSK-CRED-002",
        category = Category.ACCOUNT_SECURITY,
        title = "No sign-in password is stored in plain text",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts RuleOutcome.NotApplicable
            // The three-way when maps unread to NotApplicable, no stored password to Pass and a
            // stored one to Fail. autoAdminLogon does not decide the outcome; it only feeds the
            // evidence.
            when (h.autoLogonPasswordStored) {
                null -> RuleOutcome.NotApplicable
                false -> RuleOutcome.Pass
                // autoAdminLogon falls back to the text unknown when unread, so the evidence map
                // always holds both keys whatever was read.
                true -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "A sign-in password is stored in plain text",
                        detail = "Automatic sign-in was set up with the password written into the " +
                            "registry, where every program on this computer can read it.",
                        remediation = "Use Seldador's fix to delete it; the computer will then ask for " +
                            "the password at start-up.",
                        evidence = mapOf(
                            "autoAdminLogon" to (h.autoAdminLogon?.toString() ?: "unknown"),
                            "DefaultPasswordPresent" to "True",
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Reads only savedRdpCredentials, so every other hardening fact may be null without changing
     * the result.
     */
    val SavedRdpPasswords: BaseRule = object : BaseRule(
        id = "DSK-CRED-003",
        category = Category.ACCOUNT_SECURITY,
        title = "No Remote Desktop passwords are saved",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Missing hardening facts and an unread count both end in NotApplicable through the one
        // elvis.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val count = d.hardening?.savedRdpCredentials ?: return@facts RuleOutcome.NotApplicable
            // Zero passes, and so does any negative count, because the test is less-or-equal
            // rather than equality.
            if (count <= 0) return@facts RuleOutcome.Pass
            // The title picks singular or plural from the count. Count 1 gives "1 Remote Desktop
            // password is saved"; count 3 gives "3 Remote Desktop passwords are saved". The count
            // is also kept as text in the evidence.
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = "$count Remote Desktop password${if (count == 1) " is" else "s are"} saved",
                    detail = "Credential Manager keeps passwords for other computers you connect to. " +
                        "Anything running as you can take them and reach those computers.",
                    remediation = "Delete them with Seldador's fix, or in Credential Manager → Windows " +
                        "Credentials (entries starting TERMSRV/).",
                    evidence = mapOf("count" to count.toString()),
                ),
            )
        }
    }

    // ── Accounts ─────────────────────────────────────────────────────────────

    val EverydayAdmin: BaseRule = object : BaseRule(
        id = "DSK-ADM-001",
        category = Category.ACCOUNT_SECURITY,
        title = "Everyday use is in a standard account",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Only the session's own administrator flag decides the outcome; the list of administrator
        // accounts is read just for evidence.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val admin = d.sessionIsAdministrator ?: return@facts RuleOutcome.NotApplicable
            // A standard-account session passes whatever administratorAccounts holds.
            if (!admin) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = "You are signed in with an administrator account",
                    detail = "A program you run, or a document that tricks you, can get full " +
                        "control of the computer with one click on a prompt. A standard account for " +
                        "everyday use means an attack needs a password, not a click.",
                    remediation = "Create a second, standard account for daily use and keep this " +
                        "one for installing and changing settings.",
                    evidence = buildMap {
                        // Written as the fixed text true, since only an administrator session
                        // reaches this point.
                        put("sessionIsAdministrator", "true")
                        // The administrators key is added only when the list was read. An empty
                        // list still adds the key with an empty value, and names are joined with
                        // bare commas, e.g. "Alex,Admin".
                        d.administratorAccounts?.let { put("administrators", it.joinToString(",")) }
                    },
                ),
            )
        }
    }

    /** One finding per enabled local account that has no password; the subject is its name. */
    val PasswordlessAccounts: BaseRule = object : BaseRule(
        id = "DSK-ACC-001",
        category = Category.ACCOUNT_SECURITY,
        title = "Every account has a password",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null list is NotApplicable while an empty list is Pass, so the collector must keep
        // "not read" and "none found" apart.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val names = d.passwordlessAccounts ?: return@facts RuleOutcome.NotApplicable
            if (names.isEmpty()) return@facts RuleOutcome.Pass
            // One finding per name, in list order. The name is both subject and evidence, so a
            // name listed twice gives two findings with the same key.
            RuleOutcome.Fail(
                names.map { name ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "The account \"$name\" has no password",
                        detail = "Anyone at this computer can sign in as \"$name\" and reach " +
                            "everything that account can.",
                        remediation = "Give it a password, or remove the account if nobody uses it.",
                        subjectId = name,
                        evidence = mapOf("account" to name),
                    )
                },
            )
        }
    }

    /**
     * Unlike the rules above, this one needs no hardening facts; it reads a field straight off the
     * desktop facts.
     */
    val GuestAccountOn: BaseRule = object : BaseRule(
        id = "DSK-ACC-002",
        category = Category.ACCOUNT_SECURITY,
        title = "The Guest account is switched off",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // guestAccountEnabled alone decides: null is NotApplicable, false passes and true fails.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            when (d.guestAccountEnabled) {
                null -> RuleOutcome.NotApplicable
                false -> RuleOutcome.Pass
                // The remediation text is chosen by OS. macOS gets its own System Settings steps,
                // and every other OS takes the else branch.
                true -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "The Guest account is switched on",
                        detail = "Anyone can use this computer as Guest, without a password. Guest " +
                            "is also a way in for file sharing from the network.",
                        remediation = if (d.os == DesktopOs.MACOS) {
                            "System Settings → Users & Groups → Guest User, and turn it off."
                        } else {
                            "Use Seldador's fix, or in an administrator Command Prompt: net user " +
                                "Guest /active:no."
                        },
                        evidence = mapOf("guestAccountEnabled" to "true"),
                    ),
                )
            }
        }
    }

    // ── Physical access ──────────────────────────────────────────────────────

    val NoLockOnWake: BaseRule = object : BaseRule(
        id = "DSK-LOCK-001",
        category = Category.PHYSICAL_ACCESS,
        title = "Waking the computer asks for a password",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // The fact here names the safe state, so true passes and false fails, the reverse of the
        // Guest and stored-password rules.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            when (d.lockOnWakeEnabled) {
                null -> RuleOutcome.NotApplicable
                true -> RuleOutcome.Pass
                // The remediation is a when over every DesktopOs value with no else branch. Adding
                // a value to DesktopOs therefore stops this from compiling until a text is written
                // for it.
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "Waking the computer does not ask for a password",
                        detail = "Whoever opens the lid or moves the mouse after it went to sleep is " +
                            "straight into your account, with your mail, files and saved passwords.",
                        remediation = when (d.os) {
                            DesktopOs.WINDOWS -> "Settings → Accounts → Sign-in options → \"If you've " +
                                "been away, when should Windows require you to sign in again?\" → When " +
                                "PC wakes up from sleep, or Seldador's fix."
                            DesktopOs.MACOS -> "System Settings → Lock Screen → Require password after " +
                                "screen saver begins or display is turned off: Immediately."
                            DesktopOs.LINUX -> "Settings → Privacy → Screen Lock, and turn on " +
                                "automatic screen lock."
                        },
                        evidence = mapOf("lockOnWake" to "false"),
                    ),
                )
            }
        }
    }

    /**
     * Filed under physical access, while the drive-encryption rule below is filed under data
     * exposure, so their deductions land in different category totals.
     */
    val UsbAutoRunAllowed: BaseRule = object : BaseRule(
        id = "DSK-USB-001",
        category = Category.PHYSICAL_ACCESS,
        title = "Plugged-in drives cannot start programs by themselves",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // autoRunBlockedForRemovable also names the safe state: true passes, false fails and null
        // is NotApplicable.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            when (d.autoRunBlockedForRemovable) {
                null -> RuleOutcome.NotApplicable
                true -> RuleOutcome.Pass
                false -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "Plugged-in drives may start programs by themselves",
                        detail = "The machine policy that blocks AutoRun on removable drives has been " +
                            "changed to allow it. A USB stick left in a car park is an old but " +
                            "working way in.",
                        remediation = "Use Seldador's fix to add removable drives back to the " +
                            "NoDriveTypeAutoRun policy.",
                        evidence = mapOf("autoRunBlockedForRemovable" to "false"),
                    ),
                )
            }
        }
    }

    /** One finding per attached drive known to be unencrypted; the subject is its letter. */
    val UnencryptedRemovableDrives: BaseRule = object : BaseRule(
        id = "DSK-USB-002",
        category = Category.DATA_EXPOSURE,
        title = "Plugged-in drives are encrypted",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Four results in turn: an unread list is NotApplicable, an empty list is DoesNotApply,
        // all drives unread is NotApplicable, then Pass or Fail on the drives known to be
        // unencrypted.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val drives = d.removableDrives ?: return@facts RuleOutcome.NotApplicable
            if (drives.isEmpty()) {
                // DoesNotApply carries a reason text; it differs from Pass in that no drive was
                // there to check.
                return@facts RuleOutcome.DoesNotApply("No removable drive is plugged in right now.")
            }
            // A drive whose state was not read is neither a pass nor a failure; only when no
            // drive's state is known is the whole rule not checkable.
            if (drives.all { it.encrypted == null }) return@facts RuleOutcome.NotApplicable
            // Drives with encrypted=null drop out here. With E: (false), F: (null) and G: (true),
            // only E: is reported.
            val plain = drives.filter { it.encrypted == false }
            // Reached when at least one drive's state was read and none of the read ones is
            // unencrypted, for example E: true with F: null.
            if (plain.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                plain.map { r ->
                    val name = r.label?.let { "${r.letter} ($it)" } ?: r.letter
                    // The title uses the label in brackets when there is one, e.g. "E: (Backup)",
                    // and the bare letter otherwise. The subject and evidence always use the bare
                    // letter, so the finding's key does not change when the label does.
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "The drive $name is not encrypted",
                        detail = "Whoever finds this drive if it is lost can read everything on it.",
                        remediation = "Encrypt it with BitLocker To Go: right-click the drive in File " +
                            "Explorer → Turn on BitLocker.",
                        subjectId = r.letter,
                        evidence = mapOf("drive" to r.letter, "encrypted" to "false"),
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
        AdminPromptWeakened,
        SignInSecretsExposed,
        StoredAutoLogonPassword,
        SavedRdpPasswords,
        EverydayAdmin,
        PasswordlessAccounts,
        GuestAccountOn,
        NoLockOnWake,
        UsbAutoRunAllowed,
        UnencryptedRemovableDrives,
    )

    /** Runs [body] on the desktop facts; without them the rule is not applicable. */
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.let(body) ?: RuleOutcome.NotApplicable
}
