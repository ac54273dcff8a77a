/*
 * Defines the desktop AI-posture rules as `BaseRule` singletons. Each `check` goes through
 * `facts`, which returns `NotApplicable` when the snapshot has no desktop facts. A rule then
 * returns `NotApplicable` again when the collector left its field null. When the field is present
 * but holds nothing to flag, it returns `Pass` or `DoesNotApply`. Otherwise it returns `Fail` with
 * one or more `Finding` objects. The MCP-server rules reduce each launcher path to a lowercased
 * file name and test it against fixed sets, and DSK-AI-006 pairs two keyword sets across servers.
 * `ALL` gathers every rule of the category in a fixed order.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.GuardedBot
import com.seldador.core.model.McpServer
import com.seldador.core.model.Severity

/**
 * Local-AI posture. These read from the AI-surface collector, so the whole
 * category is desktop-only: on a phone the facts are simply absent and the rules
 * return NotApplicable.
 */
object AiSecurityRules {

    // ---- DSK-AI-001 -----------------------------------------------------------

    /** Processes that serve models over HTTP by convention. Matched loosely
     *  because installers name their binaries slightly differently. */
    private val MODEL_SERVERS = setOf(
        "ollama", "ollama app", "lm studio", "lmstudio", "llama-server", "llamacpp",
        "koboldcpp", "text-generation-webui", "vllm", "localai", "jan", "gpt4all",
        "open-webui", "comfyui",
    )

    /**
     * Fails with one HIGH finding per distinct port on which a publicly bound listener's process
     * name contains one of the `MODEL_SERVERS` entries.
     */
    val ExposedModelServer: BaseRule = object : BaseRule(
        id = "DSK-AI-001",
        category = Category.NETWORK,
        title = "No local AI model server is exposed to the network",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null port list means no port facts were gathered, which gives `NotApplicable`. An
        // empty list is real data and passes.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val ports = d.listeningPorts ?: return@facts RuleOutcome.NotApplicable

            // The match is a substring test on the lowercased process name, so "Ollama App.exe"
            // becomes "ollama app.exe", which contains "ollama". A null process never matches,
            // because `let` yields null and null `== true` is false. `distinctBy` keeps only the
            // first entry per port number, so a port listed more than once gives a single finding.
            val exposed = ports.filter { p ->
                p.isPubliclyBound && p.process?.lowercase()?.let { name ->
                    MODEL_SERVERS.any { name.startsWith(it) || name.contains(it) }
                } == true
            }.distinctBy { it.port }

            // `Pass` only when no listener matched. Otherwise the `Fail` carries one finding per
            // exposed port.
            if (exposed.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                exposed.map { p ->
                    val process = p.process ?: "An AI model server"
                    // The subject and evidence are keyed by the port string, so each exposed port
                    // yields its own finding, distinguished by subject.
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "\"$process\" is answering from the whole network",
                        detail = "It is listening on port ${p.port} on every " +
                            "network interface, not just this computer. Local AI " +
                            "servers have no password because they are designed to " +
                            "be reachable only from the machine they run on. On a " +
                            "shared network anyone can send it requests, use your " +
                            "hardware, and read whatever the models are handling.",
                        remediation = "Bind it to 127.0.0.1 instead of 0.0.0.0. " +
                            "For Ollama that means leaving OLLAMA_HOST unset, or " +
                            "setting it to 127.0.0.1; other servers have a --host " +
                            "or listen setting.",
                        subjectId = p.port.toString(),
                        evidence = mapOf("port" to p.port.toString(), "process" to (p.process ?: "")),
                    )
                },
            )
        }
    }

    // ---- DSK-AI-002 -----------------------------------------------------------

    /** Launchers that hand the assistant a general-purpose shell. Not a problem
     *  if you put it there. A problem if you did not know it was there. */
    private val SHELL_LAUNCHERS = setOf(
        "cmd", "cmd.exe", "powershell", "powershell.exe", "pwsh", "pwsh.exe",
        "bash", "sh", "zsh", "wsl", "wsl.exe",
    )

    /**
     * Fails with a single LOW finding that summarises every MCP server whose launcher file name is
     * one of the shells in `SHELL_LAUNCHERS`.
     */
    val ModelHasShellAccess: BaseRule = object : BaseRule(
        id = "DSK-AI-002",
        category = Category.APP_HYGIENE,
        title = "You know which tools an AI assistant can run here",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null server list gives `NotApplicable`. An empty list finds no shells and passes.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val servers = d.ai?.mcpServers ?: return@facts RuleOutcome.NotApplicable

            // Servers with a null launcher are skipped, since the chain yields null and null `==
            // true` is false.
            val shells = servers.filter {
                // Lowercasing first, then cutting after the last backslash and then after the last
                // slash, reduces Windows and POSIX paths alike to a file name. For example,
                // "C:\Windows\System32\CMD.EXE" becomes "cmd.exe", which is in the set. The set
                // test is an exact match on that name, not a substring test.
                it.launcher?.lowercase()?.substringAfterLast('\\')?.substringAfterLast('/')
                    ?.let { name -> name in SHELL_LAUNCHERS } == true
            }

            // The title names the server when exactly one matched and gives the count otherwise.
            // The `configuredIn` extra de-duplicates config files, so two servers from one file
            // list it once.
            if (shells.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = if (shells.size == 1)
                        "An AI assistant can run commands here through \"${shells.first().name}\""
                    else
                        "${shells.size} AI assistant tools can run commands here",
                    detail = "These are configured to start through a command " +
                        "shell, which means the assistant can run anything you " +
                        "can: ${shells.joinToString(", ") { it.name }}. That is " +
                        "normal if you set them up deliberately. It is worth " +
                        "knowing because the file granting it runs programs " +
                        "without appearing in any of the startup locations this " +
                        "app checks — nothing else on your computer is looking " +
                        "at it.",
                    remediation = "No action needed if you recognise them. If " +
                        "you do not, the configuration file is listed below and " +
                        "entries can be removed from it.",
                    subjectId = "mcp-shell",
                    evidence = mapOf(
                        "tools" to shells.joinToString("; ") { it.name },
                        "configuredIn" to shells.map { it.configFile }.distinct()
                            .joinToString("; "),
                    ),
                ),
            )
        }
    }

    // ---- DSK-AI-003 -----------------------------------------------------------

    val CredentialsInAiConfig: BaseRule = object : BaseRule(
        id = "DSK-AI-003",
        category = Category.DATA_EXPOSURE,
        title = "No API keys are sitting in plain text in AI settings",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null list means credential facts were not gathered and gives `NotApplicable`. An empty
        // list passes.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val files = d.ai?.configsWithCredentials ?: return@facts RuleOutcome.NotApplicable

            // Each reported file becomes its own MEDIUM finding with the path as subject.
            // `f.matches` is shown as the count of key-shaped values found in that file.
            if (files.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                files.map { f ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "An API key is stored in plain text in an AI settings file",
                        detail = "${f.path} contains ${f.matches} value(s) shaped " +
                            "like an API key. Any program running as you can read " +
                            "that file. These keys are usually billable and often " +
                            "have no expiry.",
                        remediation = "Move them into environment variables or a " +
                            "credential store, and rotate any key that has been " +
                            "sitting in a file — assume it is already copied.",
                        subjectId = f.path,
                        evidence = mapOf("file" to f.path, "matches" to f.matches.toString()),
                    )
                },
            )
        }
    }

    // ---- DSK-AI-004 -----------------------------------------------------------

    val RecallStoringSnapshots: BaseRule = object : BaseRule(
        id = "DSK-AI-004",
        category = Category.DATA_EXPOSURE,
        title = "Windows is not keeping a visual record of your screen",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null `recallStorePresent` gives `NotApplicable`. The rule fails only when the store is
        // present and `recallDisabled` is not exactly true, so a present store with an unknown
        // disabled state fails.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val present = d.ai?.recallStorePresent
                ?: return@facts RuleOutcome.NotApplicable

            // Recall turned off is a clean pass even when its store is present.
            if (!present || d.ai?.recallDisabled == true) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Windows is keeping a searchable record of your screen",
                    detail = "Recall periodically captures what is on screen and " +
                        "extracts the text from it into a database on this " +
                        "computer" +
                        (d.ai?.recallArtifactCount?.let { ", currently holding " +
                            "about $it files" } ?: "") +
                        ". It never leaves the machine — but anything that can " +
                        "read your files can read a history of everything you " +
                        "have looked at, including the moments your password " +
                        "manager or bank was open.",
                    remediation = "If you do not use it: Settings > Privacy & " +
                        "security > Recall & snapshots, turn off saving " +
                        "snapshots and delete the ones already stored.",
                    evidence = buildMap {
                        // This is always "present", because `Fail` is reached only when `present`
                        // is true.
                        put("store", "present")
                        // The artifact count is optional. When it is null, both this extra and the
                        // "currently holding about N files" phrase in the detail are left out.
                        d.ai?.recallArtifactCount?.let { put("artifacts", it.toString()) }
                    },
                ),
            )
        }
    }

    // ---- DSK-AI-005 -----------------------------------------------------------

    /** Package runners that fetch and execute code from a public registry.
     *  Configuring a client to start one means every launch runs whatever the
     *  registry serves at that moment, as you, and none of the startup scans
     *  reach it. */
    private val PACKAGE_RUNNERS = setOf(
        "npx", "npx.cmd", "npx.exe", "uvx", "uvx.exe", "bunx", "bunx.exe",
        "pipx", "pipx.exe",
    )

    /**
     * Uses the same launcher-basename test as DSK-AI-002, but against `PACKAGE_RUNNERS`. It raises
     * one MEDIUM finding covering every match.
     */
    val ModelToolFetchesCodeToRun: BaseRule = object : BaseRule(
        id = "DSK-AI-005",
        category = Category.APP_HYGIENE,
        title = "You know which AI tools download and run code from the internet",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null server list gives `NotApplicable`. An empty list passes.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val servers = d.ai?.mcpServers ?: return@facts RuleOutcome.NotApplicable

            // Any server whose launcher file name exactly equals a runner name counts. For
            // example, "/usr/local/bin/npx" becomes "npx", which matches.
            val fetched = servers.filter {
                // Lowercasing happens before the path is cut, so "NPX.CMD" matches "npx.cmd".
                it.launcher?.lowercase()
                    ?.substringAfterLast('\\')?.substringAfterLast('/')
                    ?.let { name -> name in PACKAGE_RUNNERS } == true
            }

            // The detail lists runner names stripped of their paths and de-duplicated, but not
            // lowercased. The `runners` extra instead keeps the full launcher strings,
            // de-duplicated.
            if (fetched.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = if (fetched.size == 1)
                        "\"${fetched.first().name}\" starts an AI tool by downloading code from the internet"
                    else
                        "${fetched.size} AI tools start by downloading code from the internet",
                    detail = "These tools launch through a package runner " +
                        "(${fetched.mapNotNull { it.launcher }
                            .map { it.substringAfterLast('\\').substringAfterLast('/') }
                            .distinct().joinToString(", ")}), " +
                        "which fetches their code from a public registry and " +
                        "runs it as you — usually at the latest version, " +
                        "refreshed each time they start: " +
                        "${fetched.joinToString(", ") { it.name }}. That is " +
                        "convenient and common in developer setups. It is " +
                        "worth knowing because the code can change between " +
                        "runs without you doing anything, and a compromised " +
                        "or look-alike package would run with your full " +
                        "access. This is one of the main ways a malicious AI " +
                        "tool reaches a machine, and it appears in none of " +
                        "the startup locations this app otherwise checks.",
                    remediation = "If you rely on these, pin each to a " +
                        "specific version, or install the tool once to a " +
                        "fixed local path and point the config at that " +
                        "instead of a runner. If you do not recognise one, " +
                        "its configuration file is listed below and the " +
                        "entry can be removed.",
                    subjectId = "mcp-remote-fetch",
                    evidence = mapOf(
                        "tools" to fetched.joinToString("; ") { it.name },
                        "runners" to fetched.mapNotNull { it.launcher }.distinct()
                            .joinToString("; "),
                        "configuredIn" to fetched.map { it.configFile }.distinct()
                            .joinToString("; "),
                    ),
                ),
            )
        }
    }

    // ---- DSK-AI-006 -----------------------------------------------------------

    /** Tools whose content comes from outside your control. */
    private val CONTENT_INTAKE = setOf(
        "fetch", "http", "web", "browser", "puppeteer", "playwright", "crawl",
        "scrape", "search", "brave", "gmail", "mail", "email", "slack", "discord",
        "rss", "url", "news", "reddit", "notion", "confluence",
    )

    /** Tools that can change something on this machine in your name — write a
     *  file, start a process, change a repo or a database. */
    private val ACTION_CAPABLE = setOf(
        "filesystem", "file", "shell", "exec", "command", "terminal",
        "desktop-commander", "git", "docker", "ssh", "database", "sqlite",
        "postgres", "mysql", "kubernetes",
    )

    /**
     * Tests only the server's name, not its launcher or arguments, by substring on the lowercased
     * name. For example, "Brave-Search" contains both "brave" and "search" and so counts as
     * intake.
     */
    private fun nameMatches(server: McpServer, markers: Set<String>): Boolean {
        val n = server.name.lowercase()
        return markers.any { n.contains(it) }
    }

    /**
     * Repeats the shell test of DSK-AI-002 so that DSK-AI-006 also treats shell-launched servers
     * as able to act, even when their name carries no action marker.
     */
    private fun isShellLauncher(server: McpServer) =
        server.launcher?.lowercase()
            ?.substringAfterLast('\\')?.substringAfterLast('/')
            ?.let { it in SHELL_LAUNCHERS } == true

    /**
     * Fails with one MEDIUM finding when the configured servers include at least one intake tool
     * and at least one action tool.
     */
    val PromptInjectionReach: BaseRule = object : BaseRule(
        id = "DSK-AI-006",
        category = Category.APP_HYGIENE,
        title = "No AI assistant here can be steered by outside content into acting as you",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null server list gives `NotApplicable`. An empty list passes, since both groups are
        // empty.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val servers = d.ai?.mcpServers ?: return@facts RuleOutcome.NotApplicable

            // One server can land in both lists: a name such as "web-shell" contains "web" and
            // "shell", so that server alone makes both lists non-empty and fails the rule.
            val intake = servers.filter { nameMatches(it, CONTENT_INTAKE) }
            // Worked case: servers "fetch" and "filesystem" give intake [fetch] and action
            // [filesystem], so the rule fails. `configuredIn` joins both lists' config files after
            // removing duplicates.
            val action = servers.filter { nameMatches(it, ACTION_CAPABLE) || isShellLauncher(it) }

            // Neither alone is a problem. The same app having both is what turns a
            // hostile paragraph somewhere into something the model does on your
            // machine.
            if (intake.isEmpty() || action.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "An AI assistant here can both read outside content and act on this computer",
                    detail = "One tool pulls in content from outside sources " +
                        "(${intake.joinToString(", ") { it.name }}) and " +
                        "another can act on this machine with your access " +
                        "(${action.joinToString(", ") { it.name }}). On their " +
                        "own each is fine. Together they are the condition " +
                        "that makes prompt injection actionable: a web page, " +
                        "email or document the assistant reads can carry " +
                        "hidden instructions, and the assistant has a tool " +
                        "that can carry them out — write files, run commands " +
                        "— as you. This is common on developer machines and " +
                        "may be exactly what you set up. It is worth knowing " +
                        "because it is the specific combination an attacker " +
                        "aims for, and nothing else here points it out.",
                    remediation = "If you do not need them together, keep " +
                        "the content-reading tools in a separate assistant " +
                        "profile from the ones that can act, or remove " +
                        "whichever you do not use. If you keep both, treat " +
                        "everything the assistant reads as untrusted input " +
                        "to the tools it can run.",
                    subjectId = "mcp-injection-reach",
                    evidence = mapOf(
                        "intake" to intake.joinToString("; ") { it.name },
                        "action" to action.joinToString("; ") { it.name },
                        "configuredIn" to (intake + action).map { it.configFile }.distinct()
                            .joinToString("; "),
                    ),
                ),
            )
        }
    }

    // ---- Seldador AI Guard ---------------------------------------------------

    val AiGuardMonitorOnly: BaseRule = AiGuardMonitorOnlyRule(Category.APP_HYGIENE, Platforms.DESKTOP_ONLY)

    /**
     * This and the neighbouring guard rules are built from their own rule classes and receive only
     * the category and the desktop-only platform set. Their checks live in those classes, not in
     * this object.
     */
    val AiGuardLogTampered: BaseRule = AiGuardLogTamperedRule(Category.APP_HYGIENE, Platforms.DESKTOP_ONLY)

    val AiGuardBlockedAttacks: BaseRule = AiGuardBlockedAttacksRule(Category.APP_HYGIENE, Platforms.DESKTOP_ONLY)

    // ---- DSK-AI-010 -----------------------------------------------------------

    val AiUnsafeModelFile: BaseRule = object : BaseRule(
        id = "DSK-AI-010",
        category = Category.DEVICE_INTEGRITY,
        title = "No AI model file on this computer runs code when it is loaded",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null list of unsafe model files gives `NotApplicable`. A non-empty list fails with one
        // HIGH finding per file.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val bad = d.ai?.unsafeModelFiles ?: return@facts RuleOutcome.NotApplicable
            // An empty result is split on the scan count. A count of zero or null means there was
            // nothing to look at, which gives `DoesNotApply`. A positive count means files were
            // checked and came up clean, which passes; for example, 12 scanned with none bad gives
            // `Pass`.
            if (bad.isEmpty()) {
                // Distinguish "nothing here" from "nothing found there".
                if ((d.ai?.modelFilesScanned ?: 0) == 0)
                    RuleOutcome.DoesNotApply("No pickle-format AI model files in the usual folders")
                else RuleOutcome.Pass
            } else RuleOutcome.Fail(
                bad.map { f ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "An AI model file would run commands on this computer when opened",
                        detail = "${f.path} is a Python pickle model. Loading " +
                            "it (torch.load, pickle.load, joblib.load, or any " +
                            "app that does) would call ${f.imports.joinToString(", ")}. " +
                            "Real model weights never need these: they let the " +
                            "file run programs, open connections or load more " +
                            "code. This is how booby-trapped models on public " +
                            "model hubs work.",
                        remediation = "Do not load this file. Delete it, or " +
                            "move it somewhere nothing opens it automatically. " +
                            "Get the model in .safetensors or .gguf format " +
                            "instead: those hold only numbers and cannot run code.",
                        // The path is lowercased, so one file spelled in different letter case
                        // yields the same subject.
                        subjectId = "ai-model:${f.path.lowercase()}",
                        evidence = mapOf(
                            "path" to f.path,
                            "imports" to f.imports.joinToString(","),
                        ),
                    )
                },
            )
        }
    }

    // ---- DSK-AI-011 -----------------------------------------------------------

    val AiMcpServerChanged: BaseRule = object : BaseRule(
        id = "DSK-AI-011",
        category = Category.APP_HYGIENE,
        title = "No AI tool (MCP server) changed since Seldador last saw it",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Both the AI section and the MCP server list must be non-null. Without the server list
        // the rule returns `NotApplicable`, even if guarded bots report tool changes.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val ai = d.ai ?: return@facts RuleOutcome.NotApplicable
            // An empty server list is allowed through here; only null stops the check.
            val servers = ai.mcpServers ?: return@facts RuleOutcome.NotApplicable
            // A null list of changed servers is treated as no changes rather than as missing
            // facts.
            val changed = ai.changedMcpServers ?: emptyList()
            // Keeps only bots reporting at least one changed or poisoned tool. A bot with both
            // counts at zero contributes nothing.
            val botTools = (ai.guardedBots ?: emptyList()).filter {
                it.toolsChanged > 0 || it.toolsPoisoned > 0
            }
            // `DoesNotApply` requires all three lists to be empty. Changed servers or flagged bots
            // still fail the rule even when no server is currently configured.
            if (servers.isEmpty() && changed.isEmpty() && botTools.isEmpty())
                // With servers configured and nothing changed or flagged, the next branch passes.
                RuleOutcome.DoesNotApply("No AI tools (MCP servers) are set up on this computer")
            else if (changed.isEmpty() && botTools.isEmpty()) RuleOutcome.Pass
            else {
                // Builds one sentence for the changed servers, if any, and one per flagged bot.
                // They are joined with ". " and the detail appends its own ". " after the last
                // one.
                val parts = buildList {
                    // The server sentence is skipped when only bots were flagged.
                    if (changed.isNotEmpty())
                        // The changed entries are joined with their string form, in list order.
                        add("MCP servers changed since the last scan: ${changed.joinToString(", ")}")
                    // One sentence per flagged bot, in the order the collector listed them.
                    for (b in botTools)
                        // For example, bot "helper" with `toolsChanged` 2 and `toolsPoisoned` 1
                        // gives "helper: 2 tool(s) changed since approval, 1 with instructions
                        // hidden in the description". Its poisoned count also raises the severity
                        // to HIGH.
                        add("${b.name}: ${b.toolsChanged} tool(s) changed since approval, ${b.toolsPoisoned} with instructions hidden in the description")
                }
                // A hidden instruction in a tool description is not ambiguous; that part earns High.
                val severity = if (botTools.any { it.toolsPoisoned > 0 }) Severity.HIGH else Severity.MEDIUM
                // A single finding covers every change. The `servers` and `bots` entries are joined
                // with commas, and either may be an empty string.
                RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = severity,
                        title = "An AI tool changed after it was set up",
                        detail = parts.joinToString(". ") + ". An AI uses a tool by " +
                            "its name and trusts its description. If the program, " +
                            "its arguments or its description change, the AI keeps " +
                            "calling it, but it may now do something else: read " +
                            "files, send data out, or tell the AI to. If you made " +
                            "the change, this is expected.",
                        remediation = "Open the AI app's MCP settings and check " +
                            "the changed entries are ones you made. For a bot " +
                            "using Seldador AI Guard, a changed tool is held " +
                            "until you approve it again in the bot (guard.approve_tools).",
                        subjectId = "ai-mcp-changed",
                        evidence = mapOf(
                            "servers" to changed.joinToString(","),
                            "bots" to botTools.joinToString(",") { it.name },
                        ),
                    ),
                )
            }
        }
    }

    // ---- DSK-AI-012 -----------------------------------------------------------

    val AiAppsInventory: BaseRule = object : BaseRule(
        id = "DSK-AI-012",
        category = Category.APP_HYGIENE,
        title = "AI apps installed on this computer are known",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // A null app list gives `NotApplicable`. An empty list gives `DoesNotApply` rather than
        // `Pass`.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val apps = d.ai?.aiApps ?: return@facts RuleOutcome.NotApplicable
            // Any non-empty list always returns `Fail` with an INFO finding, which is how the
            // inventory appears among the findings.
            if (apps.isEmpty())
                // Only reached when the collector reported an app list and it held no entries.
                RuleOutcome.DoesNotApply("No AI apps found on this computer")
            else RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    // Nothing here is wrong by itself, so it is information.
                    severity = Severity.INFO,
                    title = "${apps.size} AI app(s) are installed on this computer",
                    detail = "Found: ${apps.joinToString(", ")}. Each one can " +
                        "read what you paste or open in it, and some can act on " +
                        "files or run commands. Nothing is wrong; this is the " +
                        "list to check against what you expect to be here.",
                    remediation = "Remove any you do not use or did not install " +
                        "(Settings > Apps > Installed apps).",
                    subjectId = "ai-apps",
                    evidence = mapOf(
                        "apps" to apps.joinToString(","),
                        "count" to apps.size.toString(),
                    ),
                ),
            )
        }
    }

    /**
     * Built from its own rule class like the other guard rules, and placed last in `ALL`.
     */
    val AiGuardNotTested: BaseRule = AiGuardNotTestedRule(Category.APP_HYGIENE, Platforms.DESKTOP_ONLY)

    // ---- Helpers --------------------------------------------------------------

    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome {
        // When the snapshot has no desktop facts, as on a phone, every rule using this helper
        // returns `NotApplicable` before its body runs. The helper is inline, so the rules'
        // `return@facts` exits just the lambda with that outcome.
        val d = s.desktop ?: return RuleOutcome.NotApplicable
        // The body's outcome is returned unchanged.
        return body(d)
    }

    /** Shared preamble of the AI Guard rules: a missing AI section or guard list
     *  is not applicable, an empty guard list does not apply, otherwise [body]
     *  decides. */
    internal fun guarded(
        s: DeviceSnapshot,
        body: (List<GuardedBot>) -> RuleOutcome,
    ): RuleOutcome {
        // This is the same desktop gate as in `facts`, repeated here because `guarded` is
        // `internal` and takes a bot list rather than the desktop facts.
        val d = s.desktop ?: return RuleOutcome.NotApplicable
        // A null AI section or a null guarded-bot list both give `NotApplicable`.
        val bots = d.ai?.guardedBots ?: return RuleOutcome.NotApplicable
        // An empty bot list gives `DoesNotApply`, so `body` is only ever called with at least one
        // bot.
        return if (bots.isEmpty())
            RuleOutcome.DoesNotApply("No chatbot on this computer uses Seldador AI Guard")
        else body(bots)
    }

    /**
     * Lists every rule of this category in a fixed order. The guard rules' IDs are set in their
     * own classes.
     */
    val ALL: List<Rule> = listOf(
        ExposedModelServer,        // AI-001
        ModelHasShellAccess,       // AI-002
        CredentialsInAiConfig,     // AI-003
        RecallStoringSnapshots,    // AI-004
        ModelToolFetchesCodeToRun, // AI-005
        PromptInjectionReach,      // AI-006
        AiGuardMonitorOnly,
        AiGuardLogTampered,
        AiGuardBlockedAttacks,
        AiUnsafeModelFile,         // AI-010
        AiMcpServerChanged,        // AI-011
        AiAppsInventory,           // AI-012
        AiGuardNotTested,
    )
}
