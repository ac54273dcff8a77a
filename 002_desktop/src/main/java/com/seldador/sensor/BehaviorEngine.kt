/*
 * Keeps a sliding window of sensor events and runs detection rules over each new one. observe
 * first advances the latest time, trims the window by count and age, and forgets raised keys older
 * than the horizon. It then picks rules by event kind: four command-line and ancestry checks for
 * process starts, a timing check over the window for network connects, and a name check for DNS
 * queries. Process rules share one builder that uses the pid as subject, while beacon and DNS
 * findings carry their own subject. Each result is kept only if its finding key is new in the
 * raised map, which is what stops repeats within a window.
 */
package com.seldador.sensor

import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * Looks at each event against the ones seen in the last [windowMs] (at most [maxEvents] of them)
 * and raises detections for attack behaviour: a document app starting a shell, an AI assistant
 * made to run a risky command, credential theft, ransomware deleting backups, a process beaconing
 * out at a steady beat, and data smuggled out in DNS names.
 *
 * Providers call [observe] from their own threads, so it is synchronized. A rule raises a given
 * subject once per window.
 */
class BehaviorEngine(private val windowMs: Long, private val maxEvents: Int) {

    /**
     * Events are held in arrival order, not time order; trimming looks only at the head, so an
     * older event that arrived after a newer one stays until everything ahead of it has gone.
     */
    private val window = ArrayDeque<SensorEvent>()

    /** `ruleId#subject` of what was raised, with when; forgotten once it leaves the window. */
    private val raised = HashMap<String, Long>()

    /** Latest event time seen; events arrive from several threads, so not always in order. */
    private var latestMs = Long.MIN_VALUE

    /** New detections for [ev], oldest rule first; empty when nothing new is flagged. */
    @Synchronized
    fun observe(ev: SensorEvent): List<Detection> {
        // latestMs never moves back, so a late event cannot widen the window: with windowMs 60000
        // and a latest time of 100000, the horizon is 40000 whatever the late event's time.
        latestMs = maxOf(latestMs, ev.timeMs)
        val horizon = latestMs - windowMs
        window.addLast(ev)
        // Drops from the front while there are more than maxEvents or the head is older than the
        // horizon; the new event is added first, so it counts toward the cap.
        while (window.isNotEmpty() && (window.size > maxEvents || window.first().timeMs < horizon)) {
            window.removeFirst()
        }
        // removeIf on the values view removes whole map entries, so a key raised at 39999 is
        // forgotten at horizon 40000 and the same rule and subject can fire again.
        raised.values.removeIf { it < horizon }
        // The when has no else branch, so it must cover every SensorEvent kind; process rules run
        // in the listed order and listOfNotNull keeps only those that matched.
        val found = when (ev) {
            is SensorEvent.ProcessStart -> listOfNotNull(documentShell(ev), assistantActs(ev), credentialTheft(ev), backupDeletion(ev))
            is SensorEvent.NetworkConnect -> listOfNotNull(beacon(ev))
            is SensorEvent.DnsQuery -> listOfNotNull(dnsTunnel(ev))
        }
        // putIfAbsent returns null only for a key not yet stored, and it stores the event time, so
        // a second detection with the same key, in this call or a later one inside the window, is
        // dropped.
        return found.filter { raised.putIfAbsent(it.finding.key, ev.timeMs) == null }
    }

    /**
     * OPENERS are looked for in the raw command line, case as given, while image names are
     * compared after imageName lowers them.
     */
    private fun documentShell(ev: SensorEvent.ProcessStart): Detection? {
        if (imageName(ev.image) !in SHELLS || OPENERS.any { it in ev.commandLine }) return null
        // Only the first two ancestor entries are checked, and the first of them that is a
        // document app becomes the reported parent.
        val doc = ev.ancestors.take(2).firstOrNull { imageName(it.image) in DOCUMENT_APPS } ?: return null
        return process(
            ev, "LIVE-DOC-SHELL", Category.DEVICE_INTEGRITY, Severity.HIGH, Response.KILL,
            "A document app started a shell",
            "${label(doc.pid, doc.image)} started ${label(ev.pid, ev.image)}: ${ev.commandLine}. " +
                "Documents do not need a shell; this is how a malicious attachment or macro runs its code.",
            "Stop the process, close the document without enabling its content, and scan the file that was open.",
            "parent" to doc.image,
        )
    }

    /**
     * Unlike documentShell, an ancestor at any depth counts, and both an assistant ancestor and a
     * risky command line are needed.
     */
    private fun assistantActs(ev: SensorEvent.ProcessStart): Detection? {
        if (imageName(ev.image) !in SHELLS) return null
        val ai = ev.ancestors.firstOrNull { isAssistant(it) } ?: return null
        // The reason phrase returned here is spliced into the detail text after "which".
        val why = riskyCommand(ev.commandLine.lowercase()) ?: return null
        // The assistant metadata uses its command line, or its image when the command line is
        // empty.
        return process(
            ev, "LIVE-AI-ACT", Category.DEVICE_INTEGRITY, Severity.HIGH, Response.SUSPEND,
            "An AI assistant ran a risky command",
            "${label(ai.pid, ai.image)} led to ${label(ev.pid, ev.image)}, which $why: ${ev.commandLine}. " +
                "Text the assistant read may have told it to do this.",
            "Stop the command, check what the assistant was asked or read just before, and turn off its permission to run commands unasked.",
            "assistant" to ai.commandLine.ifEmpty { ai.image },
        )
    }

    private fun credentialTheft(ev: SensorEvent.ProcessStart): Detection? {
        val cmd = ev.commandLine.lowercase()
        val name = imageName(ev.image)
        // Branches are tried in order and the first match wins; in the ntds branch && binds
        // tighter than ||, so it means ntdsutil with ifm, or any mention of ntds.dit.
        val why = when {
            "lsass" in cmd && LSASS_DUMPERS.any { it in cmd } -> "dumps the memory of lsass, where Windows keeps logon secrets"
            CREDENTIAL_TOOLS.any { it in cmd } -> "runs a credential-dumping tool"
            // Example: "reg save hklm\sam c:\s.hiv" matches; "reg query hklm\sam" does not.
            REG_HIVE_SAVE.containsMatchIn(cmd) -> "saves the registry hives that hold password hashes"
            "ntdsutil" in cmd && "ifm" in cmd || "ntds.dit" in cmd -> "copies the domain's password database"
            "/etc/shadow" in cmd && name !in SHADOW_TOOLS -> "reads the system's password hashes"
            "unshadow " in cmd || "dump-keychain" in cmd -> "extracts stored passwords"
            // The store name alone is not enough: the process must itself be a shell or a copy
            // tool, so "cp login data /tmp" is flagged while a program outside those sets opening
            // the store is not.
            BROWSER_STORES.any { it in cmd } && (name in SHELLS || name in COPIERS) -> "copies a browser's saved-password store"
            else -> return null
        }
        return process(
            ev, "LIVE-CRED", Category.ACCOUNT_SECURITY, Severity.CRITICAL, Response.KILL,
            "Credential theft",
            "${label(ev.pid, ev.image)} $why: ${ev.commandLine}.",
            "Stop the process, disconnect the computer from the network, and change the passwords used on it from another device.",
        )
    }

    private fun backupDeletion(ev: SensorEvent.ProcessStart): Detection? {
        val cmd = ev.commandLine.lowercase()
        // Any one pattern found anywhere in the lowercased line is enough, for example
        // "vssadmin.exe delete shadows /all /quiet".
        if (BACKUP_DELETION.none { it.containsMatchIn(cmd) }) return null
        return process(
            ev, "LIVE-RANSOM", Category.DEVICE_INTEGRITY, Severity.CRITICAL, Response.KILL,
            "Backups being deleted, as ransomware does",
            "${label(ev.pid, ev.image)} deletes or disables the system's backups or recovery: ${ev.commandLine}. " +
                "Ransomware does this just before it encrypts files.",
            "Stop the process, disconnect the computer from the network and any backup drive, and do not restart it until it has been checked.",
        )
    }

    /** The same program reaching the same address and port again and again at a steady beat. */
    private fun beacon(ev: SensorEvent.NetworkConnect): Detection? {
        // Local and unspecified addresses are never treated as beacons.
        if (isLoopback(ev.remoteAddress)) return null
        // Connects are grouped by image, or by pid text when the image is null; a connect with
        // neither cannot be grouped and is skipped.
        val who = ev.image ?: ev.pid?.toString() ?: return null
        // The window already holds ev, so its time is among these; sorting is needed because
        // events can arrive out of order.
        val times = window.filterIsInstance<SensorEvent.NetworkConnect>()
            .filter { (it.image ?: it.pid?.toString()) == who && it.remoteAddress == ev.remoteAddress && it.remotePort == ev.remotePort }
            .map { it.timeMs }
            .sorted()
        // Six connects give five gaps to judge.
        if (times.size < BEACON_CONNECTS) return null
        val gaps = times.zipWithNext { a, b -> b - a }
        // With an even number of gaps this takes the upper middle value: gaps of 50, 60, 60 and 70
        // s give 60 s.
        val median = gaps.sorted()[gaps.size / 2]
        // Every gap must lie within 25% of the median: for a 60 s median, that is 45 to 75 s. A
        // median under 5 s is ignored.
        if (median < BEACON_MIN_GAP_MS || gaps.any { kotlin.math.abs(it - median) > median * BEACON_JITTER }) return null
        val target = "${ev.remoteAddress}:${ev.remotePort}"
        // The subject joins the program name and the target, so each program and address pair
        // raises once per window; the detail shows the median in whole seconds, truncated.
        return Detection(
            Finding(
                "LIVE-BEACON", Category.NETWORK, Severity.MEDIUM,
                "A process is beaconing out",
                "${label(ev.pid, ev.image ?: "a program")} connected to $target ${times.size} times, about every ${median / 1000} s. " +
                    "Malware checks in with its controller on a steady beat like this.",
                "Find out what the program is and why it calls $target; if it is not something you installed, stop it and remove it.",
                "${imageName(who)}->$target",
                mapOf("remote" to target, "connections" to times.size.toString(), "intervalMs" to median.toString()),
            ),
            Response.ALERT, ev.pid, ev.image,
        )
    }

    /** One name carrying a long encoded label, or many long, different names under one domain. */
    private fun dnsTunnel(ev: SensorEvent.DnsQuery): Detection? {
        // Lowercased and stripped of a trailing dot, so that "X.Example.com." and "x.example.com"
        // compare equal.
        val name = ev.name.trimEnd('.').lowercase()
        val base = baseDomain(name)
        // Example: "abc.example.co.uk" gives base "example.co.uk" and sub "abc".
        val sub = name.removeSuffix(base).trimEnd('.')
        // A lookup of the base domain itself has nothing to carry.
        if (sub.isEmpty()) return null
        // A label must be at least 40 characters long, have at least 3.5 bits per character and be
        // at least 10% digits, so a 40-character label needs 4 digits.
        val encoded = sub.split('.').any {
            it.length >= DNS_LONG_LABEL && entropy(it) >= DNS_ENTROPY && it.count(Char::isDigit) >= it.length * DNS_DIGITS
        }
        // Counting is skipped when one name already qualifies. Otherwise it counts distinct names
        // in the window under base whose part before base, dot included, is over 20 characters; ev
        // is in the window, so it counts itself.
        val unique = if (encoded) 0 else window.asSequence()
            .filterIsInstance<SensorEvent.DnsQuery>()
            .map { it.name.trimEnd('.').lowercase() }
            .filter { it.endsWith(".$base") && it.length - base.length > DNS_LONG_SUBNAME }
            .toSet().size
        // Thirty such names are needed within the window.
        if (!encoded && unique < DNS_UNIQUE_NAMES) return null
        val why = if (encoded) "a name with a long encoded part ($name)" else "$unique long, different names under it"
        // The subject is the base domain, so either reason raises once per domain per window.
        return Detection(
            Finding(
                "LIVE-DNS-TUNNEL", Category.NETWORK, Severity.HIGH,
                "Data may be leaving through DNS",
                "This computer looked up $why. Hiding data in DNS names is a way to get it past a firewall to $base.",
                "Find the program that looks up $base and remove it if it is not something you trust.",
                base,
                mapOf("domain" to base, "name" to name),
            ),
            Response.ALERT,
        )
    }

    /**
     * Shared builder for the process rules. The subject is the pid, so the same rule fires again
     * for a different process, and the pairs in more are added to the pid, image and command-line
     * metadata, replacing any with the same key.
     */
    private fun process(
        ev: SensorEvent.ProcessStart, ruleId: String, category: Category, severity: Severity, response: Response,
        title: String, detail: String, remediation: String, vararg more: Pair<String, String>,
    ) = Detection(
        Finding(
            ruleId, category, severity, title, detail, remediation, ev.pid.toString(),
            mapOf("pid" to ev.pid.toString(), "image" to ev.image, "commandLine" to ev.commandLine) + more,
        ),
        response, ev.pid, ev.image,
    )

    /**
     * A token like "/usr/lib/x/bin/claude.js" in a node command line gives "claude.js" and then
     * "claude", which is in AI_CLIS; tokens are split on single spaces.
     */
    private fun isAssistant(a: SensorEvent.Ancestor): Boolean =
        imageName(a.image) in AI_APPS ||
            a.commandLine.lowercase().split(' ').any { imageName(it).substringBefore('.') in AI_CLIS } ||
            AI_PACKAGES.any { it in a.commandLine.lowercase() }

    /** Why [cmd] (lowercased) is risky for an assistant to run, or null. */
    private fun riskyCommand(cmd: String): String? = when {
        // Both halves are needed, for example "curl -s host/x.sh | bash": "curl " is a downloader
        // and "| bash" a runner.
        DOWNLOADERS.any { it in cmd } && RUNNERS.containsMatchIn(cmd) -> "downloads something and runs it"
        // For example "powershell -enc" followed by at least 20 base64-alphabet characters; the
        // alphabet here is lower case because cmd is.
        ENCODED.any { it.containsMatchIn(cmd) } -> "runs a hidden, encoded command"
        // A secret path and an upload tool must both appear in the line.
        SECRETS.any { it in cmd } && UPLOADERS.any { it in cmd } -> "sends secrets off the computer"
        else -> null
    }

    /**
     * Only beacon can pass a null pid; the name then stands alone.
     */
    private fun label(pid: Long?, image: String) = if (pid == null) imageName(image) else "${imageName(image)} (pid $pid)"

    /**
     * Holds the thresholds for beacon and dnsTunnel and the lower-case lists and patterns the
     * rules match against.
     */
    private companion object {
        const val BEACON_CONNECTS = 6
        const val BEACON_MIN_GAP_MS = 5_000L
        /**
         * The allowed deviation of each gap, as a fraction of the median.
         */
        const val BEACON_JITTER = 0.25
        const val DNS_LONG_LABEL = 40
        const val DNS_ENTROPY = 3.5
        /** Hex, base32 and base64 carry digits; long words in real host names seldom do. */
        const val DNS_DIGITS = 0.1
        /**
         * The minimum length, dot included, of what precedes the base domain for a name to count
         * toward DNS_UNIQUE_NAMES.
         */
        const val DNS_LONG_SUBNAME = 20
        const val DNS_UNIQUE_NAMES = 30

        /** Shells, and the system tools attackers run their code through. */
        val SHELLS = setOf(
            "cmd", "powershell", "pwsh", "powershell_ise", "wscript", "cscript", "mshta", "rundll32", "regsvr32",
            "certutil", "bitsadmin", "wmic", "msbuild", "installutil", "regasm", "regsvcs", "forfiles", "hh",
            "sh", "bash", "dash", "zsh", "ksh", "fish", "csh", "tcsh", "busybox", "python", "python3", "perl", "ruby",
            "osascript", "curl", "wget", "nc", "ncat",
        )

        /** Office, PDF and mail programs, by image name. */
        val DOCUMENT_APPS = setOf(
            "winword", "excel", "powerpnt", "outlook", "onenote", "mspub", "msaccess", "visio", "wordpad",
            "acrord32", "acrobat", "foxitpdfreader", "foxitreader", "sumatrapdf", "hwp", "thunderbird",
            "soffice", "soffice.bin", "libreoffice", "oosplash", "evince", "okular", "atril", "xreader", "zathura",
            "evolution", "microsoft word", "microsoft excel", "microsoft powerpoint", "microsoft outlook",
        )

        /** Helpers a document app opens links and mail with; a shell running them is no attack. */
        val OPENERS = listOf("xdg-open", "xdg-email")

        /** AI assistant programs, by image name. */
        val AI_APPS = setOf(
            "claude", "chatgpt", "openai", "copilot", "cursor", "windsurf", "ollama", "lm studio", "lmstudio",
            "gpt4all", "jan", "msty", "anythingllm", "perplexity", "gemini", "deepseek", "codex", "aider", "goose",
        )

        /** Assistants that run as a script under node or python, by script name. */
        val AI_CLIS = setOf("claude", "codex", "gemini", "aider", "goose", "opencode")
        /**
         * Matched anywhere in an ancestor's lowercased command line.
         */
        val AI_PACKAGES = listOf("claude-code", "@openai/codex", "gemini-cli")

        /**
         * The trailing spaces make "curl " and "iwr " need something after the word.
         */
        val DOWNLOADERS = listOf(
            "curl ", "wget ", "invoke-webrequest", "iwr ", "invoke-restmethod", "irm ", "downloadstring",
            "downloadfile", "net.webclient", "start-bitstransfer", "-urlcache", "/transfer",
        )
        /**
         * Matches a pipe into a shell or interpreter (optionally through sudo), a bare iex,
         * invoke-expression, chmod +x or start-process.
         */
        val RUNNERS = Regex("""\|\s*(sudo\s+)?(sh|bash|zsh|dash|python3?|perl|iex)\b|\biex\b|invoke-expression|chmod\s+\+x|start-process""")
        val ENCODED = listOf(
            Regex("""\s-e(nc|ncodedcommand)?\s+[a-z0-9+/=]{20,}"""),
            Regex("""base64\s+(-d|--decode)[^|]*\|\s*(ba|z|da)?sh\b"""),
            Regex("""frombase64string"""),
        )
        /**
         * Each path appears with a forward and a back slash to catch both Unix and Windows forms.
         */
        val SECRETS = listOf(".ssh/id_", ".ssh\\id_", ".aws/credentials", ".aws\\credentials", "login data", "/etc/shadow", ".env")
        val UPLOADERS = listOf("curl ", "wget --post", "nc ", "ncat ", "scp ", "invoke-webrequest", "invoke-restmethod", "iwr ", "irm ")

        /**
         * These only count when "lsass" is also in the line.
         */
        val LSASS_DUMPERS = listOf("procdump", "comsvcs", "minidump", "createdump", "rdrleakdiag", "sqldumper")
        val CREDENTIAL_TOOLS = listOf("mimikatz", "sekurlsa::", "lsadump::", "kerberos::list", "lazagne")
        /**
         * In the raw string, \\ is one literal backslash, so "reg.exe export
         * hkey_local_machine\system" matches.
         */
        val REG_HIVE_SAVE = Regex("""\breg(\.exe)?\s+(save|export)\s+(hklm|hkey_local_machine)\\(sam|security|system)\b""")
        /** Programs that read /etc/shadow as their job. */
        val SHADOW_TOOLS = setOf(
            "passwd", "chpasswd", "useradd", "usermod", "userdel", "groupadd", "pwck", "grpck", "vipw", "chage",
            "unix_chkpwd", "shadowconfig", "pwconv", "pwunconv",
        )
        val BROWSER_STORES = listOf("login data", "logins.json", "key4.db")
        /**
         * These count only together with a BROWSER_STORES name in the line.
         */
        val COPIERS = setOf("sqlite3", "cp", "xcopy", "robocopy", "tar", "zip", "7z")

        val BACKUP_DELETION = listOf(
            Regex("""vssadmin(\.exe)?\s+(delete\s+shadows|resize\s+shadowstorage)"""),
            Regex("""wmic(\.exe)?\s+shadowcopy\s+delete"""),
            Regex("""win32_shadowcopy.*(delete|remove-)"""),
            Regex("""wbadmin(\.exe)?\s+delete\s+(catalog|systemstatebackup|backup)"""),
            Regex("""bcdedit.*(recoveryenabled\s+no|bootstatuspolicy\s+ignoreallfailures)"""),
            Regex("""tmutil\s+(delete|disable|deletelocalsnapshots)"""),
            Regex("""timeshift\s+--delete-all"""),
        )

        fun isLoopback(address: String) =
            address.startsWith("127.") || address == "::1" || address == "0.0.0.0" || address == "::"

        /** The registrable part of [name]: the last two labels, three under a short country suffix. */
        fun baseDomain(name: String): String {
            val labels = name.split('.')
            // "x.example.com" gives "example.com". "a.example.co.uk" ends in a two-letter label
            // after one of up to three letters, so it gives "example.co.uk". "x.example.de" stays
            // at "example.de", and a single-label name returns itself.
            val n = if (labels.size >= 3 && labels.last().length == 2 && labels[labels.size - 2].length <= 3) 3 else 2
            return labels.takeLast(n).joinToString(".")
        }

        /** Shannon entropy of [s] in bits per character. */
        fun entropy(s: String): Double = s.groupingBy { it }.eachCount().values.sumOf {
            // Example: "aabb" has two symbols with p = 0.5 each, so 1 bit per character; the
            // caller checks length first, so s is never empty here.
            val p = it.toDouble() / s.length
            -p * kotlin.math.ln(p) / kotlin.math.ln(2.0)
        }
    }
}

/** A program's file name from its path, lower case and without ".exe": `C:\…\WINWORD.EXE` → `winword`. */
internal fun imageName(path: String): String =
    path.substringAfterLast('/').substringAfterLast('\\').lowercase().removeSuffix(".exe")
