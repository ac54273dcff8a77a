package com.seldador.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.application
import com.seldador.core.SeldadorScanner
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.Platform
import com.seldador.core.model.ScanResult
import com.seldador.desktop.collect.DesktopCollector
import com.seldador.desktop.collect.DesktopIntel
import com.seldador.desktop.collect.Shell
import com.seldador.desktop.collect.WindowsProbe
import com.seldador.desktop.mcp.McpServer
import com.seldador.desktop.remediate.FixCatalog
import com.seldador.desktop.remediate.FixMode
import com.seldador.desktop.remediate.FixScripts
import com.seldador.desktop.ui.SeldadorApp
import com.seldador.desktop.ui.SeldadorTheme
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.time.LocalDate

/**
 * Seldador desktop entry point.
 *
 * With no flag it opens the window; each flag below runs one command-line
 * mode instead.
 */
fun main(args: Array<String>) {
    // All collection and scanning runs in this JVM, which is not allowed to
    // open a socket.
    NoNetwork.install()

    // The first flag that matches wins, in this order, so "--probe --scan" runs only the probe;
    // every other argument is ignored except the path after --netlog and the words read by
    // --preview.
    when {
        "--probe" in args -> printProbe()
        "--script" in args -> printScript()
        "--fix-scripts" in args -> printFixScripts()
        "--tools" in args -> printTools()
        "--scan" in args -> printScan()
        "--netlog" in args -> printNetlog(args.getOrNull(args.indexOf("--netlog") + 1))
        "--preview" in args -> previewUi(args)
        "--mcp" in args -> McpServer().run()
        else -> ui()
    }
}

private fun ui() = application(content = seldadorApplication)

/**
 * The application's content: one window holding the app, with the live monitor stopped before the
 * application exits.
 */
internal val seldadorApplication: @Composable ApplicationScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    val state = remember { AppState(scope) }

    // Taskbar and title-bar icon.
    val taskbarIcon = painterResource("seldador-icon-512.png")

    val windowState = rememberWindowState(position = WindowPosition(Alignment.Center), size = defaultWindowSize())
    Window(
        onCloseRequest = { state.live.stop(); exitApplication() }, state = windowState,
        title = "Seldador",
        icon = taskbarIcon,
    ) {
        // AWT minimum size, applied on every composition of the window content.
        window.minimumSize = Dimension(880, 620)

        // Reading settings here means a theme or text-scale change recomposes the whole window
        // content.
        val persisted by state.settings.collectAsState()
        val dark = when (persisted.theme) {
            // SYSTEM follows the operating system's dark mode, re-read on each composition rather
            // than fixed at launch.
            Settings.ThemeChoice.SYSTEM -> isSystemInDarkTheme(); Settings.ThemeChoice.LIGHT -> false; Settings.ThemeChoice.DARK -> true
        }
        // The text scale replaces the platform font scale instead of multiplying it. With
        // textScale 1.25, 14.sp text renders at 17.5 dp while dp layout sizes stay the same.
        SeldadorTheme(darkTheme = dark) {
            // The user's text scale replaces the font scale while keeping the screen density.
            CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, persisted.textScale)) {
                SeldadorApp(state)
            }
        }
    }
}

/**
 * The preferred window size, shrunk to fit the usable screen area but never
 * below the minimum. Falls back to the preferred size when the screen
 * bounds cannot be read.
 */
internal fun defaultWindowSize(): DpSize {
    // A usable screen of 1366 by 728 gives 1100 by 688: the width keeps the preferred 1100, the
    // height is capped at 728 - 40. An 800 by 600 screen is raised to the 760 by 560 minimum.
    val preferred = DpSize(1100.dp, 820.dp)
    val minimum = DpSize(760.dp, 560.dp)
    val margin = 40
    return runCatching {
        // The bounds are AWT units, used directly as dp. In a headless environment this call
        // throws, and runCatching returns the preferred size.
        val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // A zero or negative bound throws here, so it falls back to the preferred size instead of
        // producing a negative size.
        require(bounds.width > 0 && bounds.height > 0)
        DpSize(
            minOf(preferred.width, (bounds.width - margin).dp).coerceAtLeast(minimum.width),
            minOf(preferred.height, (bounds.height - margin).dp).coerceAtLeast(minimum.height),
        )
    }.getOrDefault(preferred)
}

/**
 * Collects once and prints every raw fact that was read, so the collector
 * can be checked against a real computer.
 */
private fun printProbe() {
    // A null collector means the OS was not recognised; nothing is collected or printed beyond the
    // OS name.
    val collector = DesktopCollector.forCurrentOs()
    if (collector == null) {
        println("Seldador does not know this operating system: ${System.getProperty("os.name")}")
        return
    }
    // The intel snapshot is taken for today's date in ISO form, e.g. 2024-03-07.
    val intel = DesktopIntel.load().snapshot(LocalDate.now().toString())
    val snapshot = collector.collect(intel)
    // With no desktop section every d?. field prints null rather than throwing.
    val d = snapshot.desktop

    println("Seldador probe - ${collector.os.displayName}")
    println("=".repeat(64))
    println("os.build                       ${d?.osBuild}")
    println()
    println("firewallEnabled                ${d?.firewallEnabled}")
    println("firewallProfilesOff            ${d?.firewallProfilesOff}")
    println("antivirusProduct               ${d?.antivirusProduct}")
    println("antivirusRealtimeEnabled       ${d?.antivirusRealtimeEnabled}")
    println("antivirusSignatureAgeDays      ${d?.antivirusSignatureAgeDays}")
    println("appReputationEnabled           ${d?.appReputationEnabled}")
    println("secureBootEnabled              ${d?.secureBootEnabled}")
    println("systemIntegrityProtection      ${d?.systemIntegrityProtectionEnabled}")
    println("automaticUpdatesEnabled        ${d?.automaticUpdatesEnabled}")
    println("pendingSecurityUpdates         ${d?.pendingSecurityUpdates}")
    println("daysSinceLastUpdate            ${d?.daysSinceLastUpdate}")
    println("sessionIsAdministrator         ${d?.sessionIsAdministrator}")
    println("administratorAccounts          ${d?.administratorAccounts}")
    println("passwordlessAccounts           ${d?.passwordlessAccounts}")
    println("guestAccountEnabled            ${d?.guestAccountEnabled}")
    println("lockOnWakeEnabled              ${d?.lockOnWakeEnabled}")
    println("remoteAccessServices           ${d?.remoteAccessServices}")
    // An unread list prints "null" and an empty one prints 0, keeping "not read" apart from "read,
    // nothing found".
    println("listeningPorts                 ${d?.listeningPorts?.size ?: "null"} entries")
    println("autoRunEntries                 ${d?.autoRunEntries?.size ?: "null"} entries")
    println("installedPrograms              ${d?.installedPrograms?.size ?: "null"} entries")
    println("autoRunBlockedForRemovable     ${d?.autoRunBlockedForRemovable}")
    println("removableDrives                ${d?.removableDrives?.size ?: "null"} attached")
    d?.removableDrives?.forEach { println("    ${it.letter} ${it.label} encrypted=${it.encrypted}") }
    println("rememberedUsbDevices           ${d?.rememberedUsbDevices?.size ?: "null"}")
    d?.rememberedUsbDevices?.forEach { println("    $it") }
    // Printed only when the program list was read; a program counts as having no publisher when
    // its publisher is null or blank.
    d?.installedPrograms?.filter { it.userWritableLocation }?.let { userWritable ->
        val noPublisher = userWritable.count { it.publisher.isNullOrBlank() }
        println("   ...of which user-writable:  ${userWritable.size}  (no publisher: $noPublisher)")
    }
    d?.autoRunEntries?.forEach { println("    ${it.name}  signed=${it.signedByKnownVendor}  @ ${it.location}") }
    println()
    println("diskEncrypted                  ${snapshot.diskEncrypted}")
    println("screenLock                     ${snapshot.screenLock}")
    println("screenLockTimeoutSeconds       ${snapshot.screenLockTimeoutSeconds}")
    println("userInstalledCaCerts           ${snapshot.userInstalledCaCerts?.size ?: "null"} entries")
    snapshot.userInstalledCaCerts?.forEach { println("    ${it.subject}") }
    println("dnsServers                     ${snapshot.dnsServers}")
    println("proxy                          ${snapshot.proxy}")
    println()
    // These two lines explain how the null values printed above are reported.
    println("A field printed as `null` was never read. Seldador reports those as")
    println("\"not checkable\" and never as a passing check.")
}

/**
 * Renders the dashboard against a fixed, complete scan without running one.
 *
 *   `--preview`            dark theme
 *   `--preview light`      light theme
 *   `--preview threats`    opens on the Threats screen
 *   `--preview software`   opens on the Software screen
 */
private fun previewUi(args: Array<String>) = application {
    val scope = rememberCoroutineScope()
    val state = remember {
        AppState(scope).apply {
            seedPreview(previewComplete())
            // The preview always uses an explicit theme: light only when asked for, otherwise
            // dark.
            seedTheme(if ("light" in args) Settings.ThemeChoice.LIGHT else Settings.ThemeChoice.DARK)
            seedPrograms(previewPrograms())
            // When both words are given, show is called with SOFTWARE after THREATS.
            if ("threats" in args) show(Screen.THREATS)
            if ("software" in args) show(Screen.SOFTWARE)
        }
    }
    Window(
        title = "Seldador — dashboard preview",
        icon = painterResource("seldador-icon-512.png"),
        state = rememberWindowState(
            size = defaultWindowSize(),
            position = WindowPosition(Alignment.Center),
        ),
        onCloseRequest = {
            state.live.stop()
            exitApplication()
        },
    ) {
        window.minimumSize = Dimension(880, 620)
        val settings by state.settings.collectAsState()
        val dark = when (settings.theme) {
            Settings.ThemeChoice.SYSTEM -> isSystemInDarkTheme()
            Settings.ThemeChoice.LIGHT -> false
            Settings.ThemeChoice.DARK -> true
        }
        SeldadorTheme(dark) {
            CompositionLocalProvider(
                LocalDensity provides
                    Density(
                        density = LocalDensity.current.density,
                        fontScale = settings.textScale,
                    ),
            ) {
                SeldadorApp(state)
            }
        }
    }
}

/**
 * A complete scan for the preview: four findings across four deduction
 * sizes, two category scores, and an outcome for every rule in the
 * catalogue. Built from the catalogue rather than invented, so it follows
 * rules as they are added.
 */
private fun previewComplete(): ScanUiState.Complete {
    fun f(id: String, cat: com.seldador.core.model.Category, sev: com.seldador.core.model.Severity, title: String, ded: Int) =
        com.seldador.core.model.ScoredFinding(
            com.seldador.core.model.Finding(id, cat, sev, title, "$title (sample detail).", "Sample remediation for $id."),
            ded,
            ded,
        )

    // One finding per deduction size.
    val findings = listOf(
        f("NET-DNS-001", com.seldador.core.model.Category.NETWORK, com.seldador.core.model.Severity.MEDIUM, "Name lookups go to an unrecognised server", 9),
        f("DSK-AI-002", com.seldador.core.model.Category.APP_HYGIENE, com.seldador.core.model.Severity.LOW, "An AI assistant can run commands here through \"mobile\"", 4),
        f("DSK-NET-003", com.seldador.core.model.Category.NETWORK, com.seldador.core.model.Severity.LOW, "This computer shouts network lookups to whoever is listening", 3),
        f("DSK-MAL-003", com.seldador.core.model.Category.APP_HYGIENE, com.seldador.core.model.Severity.LOW, "2 programs are running from personal folders, unsigned", 2),
    )

    val categories = listOf(
        com.seldador.core.model.CategoryScore(com.seldador.core.model.Category.NETWORK, 12, null, 2),
        com.seldador.core.model.CategoryScore(com.seldador.core.model.Category.APP_HYGIENE, 6, null, 2),
    )

    // Derive the per-rule list from the catalogue, so adding a rule to
    // DefaultRules cannot silently exclude it from the preview's counts.
    val failed = findings.map { it.finding.ruleId }.toSet()
    val desktopRules = com.seldador.core.DefaultRules.ALL.filter { Platform.DESKTOP in it.platforms }
    // The last two desktop rules without a finding stand in for checks
    // that could not be performed.
    val unobservable = desktopRules.filter { it.id !in failed }.takeLast(2).map { it.id }.toSet()

    // Every other desktop rule passed unless it has a finding.
    val rules = com.seldador.core.DefaultRules.ALL.map { rule ->
        val inScope = Platform.DESKTOP in rule.platforms
        // Scope is tested first, so a rule outside the desktop platform is never FAILED; the
        // unobservable ids were taken from rules without a finding, so they never collide with
        // failed.
        val outcome = when {
            !inScope || rule.id in unobservable -> com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE
            rule.id in failed -> com.seldador.core.RuleReport.Outcome.FAILED
            else -> com.seldador.core.RuleReport.Outcome.PASSED
        }
        com.seldador.core.RuleReport(rule.id, rule.description, outcome, inScope, rule.category)
    }
    // Ran counts passed plus failed. With 40 rules, 30 of them desktop, 4 failed and 2
    // unobservable, ran is 28, passed is 24, and the 12 others fill the skipped slot below.
    val ran = rules.count { it.outcome != com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE }
    val grade = com.seldador.core.model.Grade.GOOD
    val passed = rules.count { it.outcome == com.seldador.core.RuleReport.Outcome.PASSED }

    // The score 82 equals 100 minus the four sample deductions, 9 + 4 + 3 + 2 = 18.
    val result = ScanResult(
        82,
        grade,
        findings,
        categories,
        ran,
        passed,
        rules.size - ran,
        Platform.DESKTOP,
        "2026-09-02",
        21,
        System.currentTimeMillis(),
    )
    return ScanUiState.Complete(
        com.seldador.core.ScanReport(result, rules),
        null,
        "2026-09-02",
        false,
        true,
        emptyList(),
    )
}

/**
 * A few programs shaped like a real machine's, for the Software screen.
 */
private fun previewPrograms(): List<com.seldador.core.model.InstalledProgram> = listOf(
    previewProgram("Google Chrome", "128.0.6613.120", "Google LLC"),
    previewProgram("Mozilla Firefox", "130.0", "Mozilla"),
    previewProgram("7-Zip", "24.08", "Igor Pavlov"),
    previewProgram("Visual Studio Code", "1.93.1", "Microsoft Corporation"),
    previewProgram("Notepad++", "8.6.9", "Notepad++ Team"),
    previewProgram("Spotify", "1.2.45", "Spotify AB", userWritable = true, location = "C:\\Users\\me\\AppData\\Roaming\\Spotify"),
    previewProgram("Adobe Flash Player ActiveX", "32.0.0.465", "Adobe", location = "C:\\Windows\\SysWOW64\\Macromed\\Flash"),
    // A personal-folder install with no publisher on file.
    previewProgram("coolutility", "1.0", null, userWritable = true, location = "C:\\Users\\me\\AppData\\Local\\coolutility"),
)

/** Fixture shorthand, so the catalogue reads as data. */
private fun previewProgram(
    name: String,
    version: String,
    publisher: String?,
    userWritable: Boolean = false,
    location: String? = null,
) = com.seldador.core.model.InstalledProgram(name, version, publisher, location, userWritable)

/**
 * Analyses a Wireshark CSV export. It reads that file only: it captures
 * nothing and opens no socket.
 */
private fun printNetlog(path: String?) {
    if (path.isNullOrBlank()) {
        println("Usage: Seldador --netlog <file.csv>")
        println("Where <file.csv> is a Wireshark export: File -> Export Packet Dissections -> As CSV.")
        println("Seldador reads that file. It captures nothing and opens no socket.")
        return
    }
    val file = java.io.File(path)
    if (!file.isFile) { println("No such file: $path"); return }

    // Failing to load the blocklist gives null, and the capture is still analysed without domain
    // matching.
    val domains = runCatching {
        DesktopIntel.load().domainBlocklist()
    }.getOrNull()

    // The whole export is read into memory as one string in the platform's default encoding.
    val packets = com.seldador.core.analysis.CaptureAnalysis.parse(file.readText())
    val report = com.seldador.core.analysis.CaptureAnalysis.analyze(packets, domains)
    print(com.seldador.core.analysis.CaptureAnalysis.render(report))
}

/**
 * The whole desktop promise in one pass: collect, score, print. No window.
 */
private fun printScan() {
    // println returns Unit, so this returns from printScan after printing the message.
    val collector = DesktopCollector.forCurrentOs()
        ?: return println("Seldador does not know this operating system: ${System.getProperty("os.name")}")

    val loaded = DesktopIntel.load()
    val intel = loaded.snapshot(LocalDate.now().toString())
    val snapshot = collector.collect(intel)
    val report = SeldadorScanner().scan(snapshot)
    val result = report.result
    // Record this scan in the history, unless its collection is known not
    // to have finished.
    if (snapshot.desktop?.collectionCompleted != false) {
        // Only an explicit collectionCompleted of false skips the history; a null flag or a null
        // desktop section is still recorded.
        com.seldador.desktop.history.ScanHistory.record(report)
    }

    println("Seldador scan - ${collector.os.displayName}")
    println("=".repeat(72))
    val built = loaded.manifest?.builtOn ?: "(absent)"
    val kind = if (loaded.manifest?.synthetic == true) "  SYNTHETIC" else ""
    println("intel bundle     built $built$kind  malware hashes: ${loaded.manifest?.malwareCount ?: 0}  lookup: ${if (intel.isKnownMalware != null) "available" else "NOT LOADED"}")
    snapshot.desktop?.let { d ->
        // Startup entries with no program file behind them are counted
        // apart, so they do not inflate the startup total.
        val starters = d.autoRunEntries ?: emptyList()
        // Comparing with false keeps entries whose hasProgramFile is null among the running ones
        // rather than counting them as artifacts.
        val artifacts = starters.filter { it.hasProgramFile == false }
        // List minus set drops every entry equal to an artifact, so the startup count here covers
        // only entries whose program file was found or not reported.
        val running = starters - artifacts.toSet()
        val processes = d.runningProcesses ?: emptyList()
        val hashed = run {
            val h = running.count { it.sha256 != null }
            val p = processes.count { it.sha256 != null }
            // An entry counts as compared whether it matched or not; only a null
            // matchesKnownMalware means it was never looked up.
            val compared = running.count { it.matchesKnownMalware != null } +
                processes.count { it.matchesKnownMalware != null }
            val tail = if (artifacts.isEmpty()) "" else " (+${artifacts.size} with no program file)"
            "$h/${running.size} startup entries$tail, $p/${processes.size} processes hashed; $compared compared against the corpus"
        }
        println("hash check       $hashed")

        // What the installed antivirus scanner was asked over this read,
        // what it flagged, and how many files it did not reach.
        val asked = running.count { it.antivirusVerdict != null } + processes.count { it.antivirusVerdict != null }
        val antivirus = if (asked == 0) {
            "not available (no scanner Seldador could ask)"
        } else {
            val flagged = running.count { it.antivirusVerdict == "threat" } +
                processes.count { it.antivirusVerdict == "threat" }
            // The unreached note appears only for a positive count; zero and null print nothing.
            val unreached = d.antivirusUnscanned?.takeIf { it > 0 }?.let { "; $it NOT reached (time budget)" } ?: ""
            "$asked files submitted to the installed scanner, read-only; $flagged flagged$unreached"
        }
        println("antivirus check  $antivirus")
    }
    // A partial collection prints no score; the reason is printed instead.
    if (CollectionReport.scoreWithheld(snapshot.desktop)) {
        println("score            NOT SHOWN — the collection did not finish, so any number here")
        println("                 would describe how little was read, not this computer.")
    } else {
        println("score            ${result.score}/100   grade ${result.grade}")
    }
    println("checks run       ${result.checksRun}")
    // The skipped checks are split in two, and counted apart:
    //
    //   not checkable     the right machine type, but it would not say
    //   does not apply    wrong device type, or verified nothing to check
    //
    // One is the absence of a conclusion, the other a conclusion; counting
    // them together would overstate how much was verified.
    println("not checkable    ${report.skippedUnobservable.size}  (this machine would not say)")
    println("does not apply   ${report.skippedDoesNotApply.size}  (wrong device type, or verified nothing to check)")
    println("findings         ${result.actionableFindings.size}")
    println()
    // Severity order follows the enum's declaration; sortedBy is stable, so equal severities keep
    // the report's order.
    for (f in result.actionableFindings.sortedBy { it.finding.severity.ordinal }) {
        val finding = f.finding
        // For example "[MEDIUM  ] -9   NET-DNS-001    Name lookups ..."; the severity is padded to
        // 8 characters and the deduction to 3 after the minus sign.
        println("[%-8s] -%-3d %-14s %s".format(finding.severity, f.deduction, finding.ruleId, finding.title))
    }
    println()
    println("--- checks that could not be performed ---")
    if (report.skippedUnobservable.isEmpty()) println("  (none)")
    report.skippedUnobservable.forEach { println("  ${it.ruleId}  ${it.description}") }

    // Only skips that carry a reason are listed here, each with its reason.
    val verified = report.skippedDoesNotApply.filter { it.notApplicableReason != null }
    // Skips without a reason are still counted under "does not apply" above but are not listed
    // here.
    if (verified.isNotEmpty()) {
        println()
        println("--- checks that do not apply to this computer ---")
        verified.forEach { println("  ${it.ruleId}  ${it.description}\n      ${it.notApplicableReason}") }
    }
}

private fun printFixScripts() {
    println(FixScripts.prelude)
    for (fix in FixCatalog.all) {
        println("# " + "=".repeat(76))
        // A null subject list adds nothing; ["a", "b"] adds " a/b".
        val about = fix.subjects?.let { " ${it.joinToString("/")}" } ?: ""
        println("# ${fix.id}  (${fix.ruleId}$about)  ${fix.title}")
        println("# ${fix.whatChanges}")
        fix.sideEffects?.let { println("# side effects: $it") }
        println("# ---- apply")
        // A missing script resource prints an empty line instead of stopping the listing.
        println(FixScripts.resource("${fix.script}.apply.ps1") ?: "")
        // An undo script is printed only for fixes that are both reversible and automatic.
        if (fix.reversible && fix.mode == FixMode.AUTOMATIC) {
            println("# ---- undo")
            println(FixScripts.resource("${fix.script}.undo.ps1") ?: "")
        }
    }
}

private fun printTools() {
    // List the tools the collectors run for the current OS, and whether
    // each resolved to a trusted path.
    val os = DesktopCollector.detectOs()
    println("Seldador tool resolution - ${os?.name?.lowercase() ?: "unknown OS"}")
    println("=".repeat(72))
    println()
    println("A tool that does not resolve is not run at all: the checks that need it")
    println("report as NOT CHECKABLE rather than guessing. That is the safe failure,")
    println("but if something below is missing that you know is installed, the")
    println("trusted-directory list in Shell.kt is wrong for this machine.")
    println()

    val tools = when (os) {
        // Windows collection runs through one PowerShell script, so that is the only tool to
        // resolve.
        DesktopOs.WINDOWS -> listOf("powershell.exe")
        DesktopOs.MACOS -> listOf(
            "sw_vers", "spctl", "csrutil", "fdesetup", "systemsetup",
            "scutil", "defaults", "dscl", "id", "lsof",
        )
        DesktopOs.LINUX -> listOf(
            "id", "lsof", "lsblk", "ss", "systemctl",
            "resolvectl", "gsettings", "nft", "ufw", "mokutil",
        )
        // An unknown OS checks nothing and reports "0 of 0 did not resolve".
        null -> emptyList()
    }

    var missing = 0
    for (name in tools) {
        val resolved = Shell.resolve(name)
        if (resolved == null) missing++
        println("  %-14s %s".format(name, resolved ?: "NOT RESOLVED - checks needing it report not checkable"))
    }
    println()
    println("$missing of ${tools.size} did not resolve.")
    println()
    println("Every path above must sit in a directory only an administrator can")
    println("write. On macOS and Linux that is verified against the filesystem at")
    println("run time - owner root, not group- or world-writable, all the way up -")
    println("rather than assumed from the path. Confirm with:  ls -ld <dir>")
}

private fun printScript() {
    val os = DesktopCollector.detectOs()
    // Any OS other than Windows, including an unrecognised one, gets the note instead of a script.
    println(if (os == DesktopOs.WINDOWS) {
        WindowsProbe.SCRIPT
    } else {
        "The macOS and Linux collectors call individual command-line tools rather than one script; read MacCollector.kt / LinuxCollector.kt."
    })
}
