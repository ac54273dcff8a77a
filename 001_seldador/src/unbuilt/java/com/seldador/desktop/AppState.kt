/*
 * Holds the desktop app's UI state as private MutableStateFlows exposed read-only, and runs the
 * long work (scans, fixes, undos, photo checks, checkup registration) in coroutines on the given
 * scope, with blocking calls moved to Dispatchers.IO. A scan collects facts with the OS collector.
 * It passes them, with the program inventory and a summary of the session's passwords, to the
 * scanner, and turns the report into a ScanUiState. Fix, batch and undo calls record results per
 * finding, keyed by Finding.key, and bump fixLogVersion. They start a fresh scan when any result
 * reports a change. Once seedPreview has run, every fix request is refused without reaching the
 * remediator.
 */
package com.seldador.desktop

import com.seldador.core.SeldadorScanner
import com.seldador.core.analysis.ExifGps
import com.seldador.core.analysis.UrlAnalysis
import com.seldador.core.analysis.UrlAnalyzer
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.Finding
import com.seldador.core.model.InstalledProgram
import com.seldador.core.model.PasswordAudit
import com.seldador.desktop.collect.DesktopCollector
import com.seldador.desktop.collect.DesktopIntel
import com.seldador.desktop.history.ScanHistory
import com.seldador.desktop.remediate.Actor
import com.seldador.desktop.remediate.Fix
import com.seldador.desktop.remediate.FixResult
import com.seldador.desktop.remediate.FixStatus
import com.seldador.desktop.remediate.Remediator
import com.seldador.desktop.remediate.Target
import com.seldador.desktop.ui.FixActions
import com.seldador.desktop.ui.FixUiState
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Desktop app state: navigation, the scan, links, passwords, photos, settings and fixes,
 * each exposed as a [StateFlow].
 */
class AppState(private val scope: CoroutineScope) : FixActions {

    /**
     * One scanner instance is reused by every runScan call.
     */
    private val scanner = SeldadorScanner()

    val fullScan = FullScanController(scope)

    /**
     * Loaded on first use rather than at construction; the first checkLink, checkPassword or
     * successful scan triggers the load.
     */
    val intel: DesktopIntel by lazy { DesktopIntel.load() }
    /**
     * Built on the first checkLink from the intel's block and allow lists, which forces intel to
     * load if it has not yet.
     */
    private val analyzer by lazy {
        UrlAnalyzer(
            intel.domainBlocklist(),
            intel.domainAllowlist(),
        )
    }

    /**
     * Starts on the scan screen; change it through show or openPolicy so the Policy filter rule is
     * kept.
     */
    private val _screen = MutableStateFlow(Screen.SCAN)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    /** Kept for the app's lifetime, so protection keeps running while other screens are shown. */
    val live = LiveProtectionController()

    /**
     * FirstRun until runScan sets Scanning, then Complete, Failed or Unsupported.
     */
    private val _scan = MutableStateFlow<ScanUiState>(ScanUiState.FirstRun)
    val scan: StateFlow<ScanUiState> = _scan.asStateFlow()

    private val _link = MutableStateFlow<UrlAnalysis?>(null)
    val link: StateFlow<UrlAnalysis?> = _link.asStateFlow()

    /**
     * Appended to by checkPassword in check order; its length also numbers unlabelled entries.
     */
    private val _passwords = MutableStateFlow<List<PasswordCheck>>(emptyList())
    val passwords: StateFlow<List<PasswordCheck>> = _passwords.asStateFlow()

    /** "Clean a folder of photos": independent of the scan. See PhotoScanState. */
    private val _photos = MutableStateFlow(PhotoScanState())
    val photos: StateFlow<PhotoScanState> = _photos.asStateFlow()

    /** User preferences. Loaded from and persisted to app data. */
    private val _settings = MutableStateFlow(Settings.load())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    private val _desktopFacts = MutableStateFlow<DesktopFacts?>(null)

    /**
     * Set by runScan on the IO thread right after collection, before the scanner runs, so it keeps
     * the latest collected facts even if the scanner then throws; null until a scan collects.
     */
    var desktopFacts: DesktopFacts? = null
        private set

    /** Installed-program inventory, kept separate from the scan. */
    private val _programs = MutableStateFlow<List<InstalledProgram>?>(null)
    /**
     * Null until seedPrograms sets it; runScan passes whatever is here, so a scan before that runs
     * without an inventory.
     */
    val programs: StateFlow<List<InstalledProgram>?> = _programs.asStateFlow()

    /**
     * Set when saving settings or changing the weekly checkup fails, so the failure is shown
     * instead of a setting silently vanishing on the next restart.
     */
    private val _settingsError = MutableStateFlow<String?>(null)
    val settingsError: StateFlow<String?> = _settingsError.asStateFlow()

    /** Bumped whenever the history is deleted so views keyed on it re-read. */
    private val _historyVersion = MutableStateFlow(0)

    /**
     * Starts at 0 and rises by one per deleteHistory call, whether or not the delete worked.
     */
    val historyVersion: StateFlow<Int> = _historyVersion.asStateFlow()

    /** Forget every recorded scan; returns whether the delete stuck. */
    fun deleteHistory(): Boolean {
        val f = ScanHistory.file()
        // A missing file counts as success; otherwise success is whatever File.delete returns.
        val ok = !f.exists() || f.delete()
        // Bumped even on failure so views re-read in either case.
        _historyVersion.value = _historyVersion.value + 1
        return ok
    }

    /**
     * Apply a settings change and persist it. The change applies in memory right away;
     * [settingsError] reports a save that failed and so will not survive a restart.
     */
    fun update(transform: (Settings) -> Settings) {
        // The transform sees the current in-memory settings, not the saved file.
        val next = transform(_settings.value)
        _settings.value = next
        // A successful save clears the error, so one good save hides an earlier failure.
        _settingsError.value =
            if (Settings.save(next)) null
            else "Could not write ${Settings.file().absolutePath}. " +
                "Changes apply now but will not survive a restart."
    }

    /**
     * Score of the last successful scan, given to the next Complete as its comparison point;
     * failed scans leave it unchanged, and it is null before the first success.
     */
    private var previousScore: Int? = null

    /** The OS this scanner runs on, or null if it is not supported. Detected once. */
    val os: DesktopOs? = DesktopCollector.detectOs()

    private val _policyFilter = MutableStateFlow(PolicyFilter.ALL)
    val policyFilter: StateFlow<PolicyFilter> = _policyFilter.asStateFlow()

    fun show(screen: Screen) {
        // Manual entry to Policy clears the filter so the matrix is unfiltered.
        if (screen == Screen.POLICY) _policyFilter.value = PolicyFilter.ALL
        _screen.value = screen
    }

    /** Open Policy already filtered to a finding's knobs. */
    fun openPolicy(filter: PolicyFilter) {
        // The filter is set before the screen, so the Policy view is already filtered when it
        // appears.
        _policyFilter.value = filter
        _screen.value = Screen.POLICY
    }

    /** Change the Policy matrix filter in place, without re-navigating. */
    fun setPolicyFilter(filter: PolicyFilter) { _policyFilter.value = filter }

    /**
     * Once true it is never reset, so every later applyFix and applyAllSafe call is refused.
     */
    private var previewData = false

    /** Seed a finished scan for the preview; fixes are refused from then on. */
    internal fun seedPreview(complete: ScanUiState.Complete) {
        _scan.value = complete
        previewData = true
    }

    internal fun seedTheme(choice: Settings.ThemeChoice) {
        // Changes the theme in memory only; unlike update, nothing is saved.
        _settings.value = _settings.value.copy(themeChoice = choice)
    }

    internal fun seedPrograms(list: List<InstalledProgram>) {
        _programs.value = list
    }

    private fun collectionCaveats(d: DesktopFacts?): List<String> = CollectionReport.caveats(d)

    private fun collectionNotes(d: DesktopFacts?): List<String> = CollectionReport.notes(d)

    // Fix state is keyed by Finding.key, not list position: the list re-sorts on every scan.
    private val _fixStates = MutableStateFlow<Map<String, FixUiState>>(emptyMap())
    override val fixStates: StateFlow<Map<String, FixUiState>> = _fixStates.asStateFlow()

    private val _fixLogVersion = MutableStateFlow(0)
    /**
     * Increments after every finished fix, batch and undo so views showing the fix log re-read it.
     */
    override val fixLogVersion: StateFlow<Int> = _fixLogVersion.asStateFlow()

    override fun fixesFor(f: Finding): List<Fix> = Remediator.fixesFor(f)

    override fun applyFix(f: Finding, fix: Fix) {
        val key = f.key
        // Only a Running state blocks; a Done result for the same finding lets the fix run again.
        if (_fixStates.value[key] is FixUiState.Running) return  // already running

        // The preview has no real target: refuse without running anything.
        if (previewData) {
            val refused = FixResult(
                FixStatus.REFUSED,
                "This is the preview with sample findings, so no fix runs here. " +
                    "Run a real scan to fix things.",
                fix.id, Target.of(f),
            )
            // The refusal is stored as Done, so the log version is not bumped and no re-scan
            // starts.
            _fixStates.update { it + (key to FixUiState.Done(refused)) }
            return
        }

        // Marked Running before launching, so a second click that arrives before the coroutine
        // starts is already blocked.
        _fixStates.update { it + (key to FixUiState.Running(fix.id)) }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // Settings are read when the IO block runs, so a change made since the click is
                // used.
                Remediator.apply(fix, Target.of(f), Actor.USER, _settings.value)
            }
            // Replaces the Running entry; any re-scan starts only after the result is recorded.
            _fixStates.update { it + (key to FixUiState.Done(result)) }
            _fixLogVersion.update { it + 1 }
            // A fix that changed the machine triggers a re-scan.
            if (result.changedSomething) runScan()
        }
    }

    /** Prompt waiting to be filled into the Assistant's input. */
    private val _assistantPrompt = MutableStateFlow<String?>(null)
    val assistantPrompt: StateFlow<String?> = _assistantPrompt.asStateFlow()

    /** Send [prompt] to the Assistant's input and open the Assistant. */
    override fun askAssistant(prompt: String) {
        // The prompt is set before switching screens so the Assistant finds it when first shown.
        _assistantPrompt.value = prompt
        show(Screen.ASSISTANT)
    }

    /** Consume the pending prompt after the Assistant fills its field. */
    fun clearAssistantPrompt() {
        _assistantPrompt.value = null
    }

    /**
     * Register or unregister the weekly checkup off the main thread; the setting changes only
     * if that worked, otherwise the error is shown in [settingsError].
     */
    fun setWeeklyCheckup(on: Boolean) {
        scope.launch {
            val error = withContext(Dispatchers.IO) {
                // Register and unregister return null on success and an error text otherwise.
                if (on) WeeklyCheckup.register() else WeeklyCheckup.unregister()
            }
            // Only success reaches update, which then saves the setting and may itself set
            // settingsError.
            if (error == null) update { it.copy(weeklyCheckupEnabled = on) }
            else _settingsError.value = error
        }
    }

    private val _batchRunning = MutableStateFlow(false)
    override val batchRunning: StateFlow<Boolean> = _batchRunning.asStateFlow()

    /**
     * Apply every given fix as one batch, off the main thread. [batchRunning] is set before
     * launching, so a second call while a batch runs is a no-op.
     */
    override fun applyAllSafe(items: List<Pair<Finding, Fix>>) {
        // Empty lists return early, so batchRunning never flips for nothing.
        if (_batchRunning.value || items.isEmpty()) return  // already running, or nothing to apply
        if (previewData) {
            items.forEach { (f, fix) ->
                val refused = FixResult(
                    FixStatus.REFUSED,
                    "This is the preview with sample findings, so no fix runs here.",
                    fix.id, Target.of(f),
                )
                // Each item is refused under its own finding key, as in a single applyFix.
                _fixStates.update { it + (f.key to FixUiState.Done(refused)) }
            }
            return
        }
        _batchRunning.value = true
        scope.launch {
            val results = withContext(Dispatchers.IO) {
                Remediator.applyBatch(items.map { (f, fix) -> fix to Target.of(f) }, _settings.value)
            }
            // Results are matched back to findings by their target's key, not by position; a
            // result with no target leaves fix state unchanged.
            results.forEach { r -> r.target?.let { t -> _fixStates.update { it + (t.key to FixUiState.Done(r)) } } }
            // Cleared before any re-scan starts, so batch controls come back while the scan runs.
            _batchRunning.value = false
            _fixLogVersion.update { it + 1 }
            // One re-scan for the whole batch, however many fixes changed something.
            if (results.any { it.changedSomething }) runScan()
        }
    }

    /**
     * Entry ids with an undo in flight; each id is removed once its result is recorded.
     */
    private val _undoing = MutableStateFlow<Set<String>>(emptySet())
    override val undoing: StateFlow<Set<String>> = _undoing.asStateFlow()

    /** Undo a prior fix by log-entry id, off the main thread. */
    override fun undoFix(entryId: String) {
        // A double-click would launch two concurrent undos of the same entry.
        if (entryId in _undoing.value) return
        _undoing.update { it + entryId }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                Remediator.undo(entryId, Actor.USER, _settings.value)
            }
            // A result with a target replaces that finding's fix state; one without a target only
            // bumps the log version.
            result.target?.let { t -> _fixStates.update { it + (t.key to FixUiState.Done(result)) } }
            _undoing.update { it - entryId }
            _fixLogVersion.update { it + 1 }
            if (result.changedSomething) runScan()
        }
    }

    fun runScan() {
        scope.launch {
            val collector = DesktopCollector.forCurrentOs()
            if (collector == null) {
                // No collector for this OS gives Unsupported, naming the JVM's os.name or
                // "unknown".
                _scan.value = ScanUiState.Unsupported(System.getProperty("os.name") ?: "unknown")
                return@launch
            }
            // Shown before the IO work starts, so the UI reflects the scan at once.
            _scan.value = ScanUiState.Scanning("Reading system settings…")
            // runCatching wraps both collection and scanning, so an exception from either becomes
            // Failed, carrying its message or else its class name.
            _scan.value = runCatching {
                withContext(Dispatchers.IO) {
                    val facts = collector.collect(_settings.value)
                    desktopFacts = facts
                    // The program list and password audit are read at scan time; passwords checked
                    // later only affect the next scan.
                    scanner.scanDesktop(facts, _programs.value, passwordAudit())
                }
            }.fold(
                onSuccess = { report ->
                    val previous = previousScore
                    previousScore = report.result.score
                    val manifest = intel.manifest
                    ScanUiState.Complete(
                        report,
                        previous,
                        manifest?.builtOn,
                        intel.isComplete,
                        intel.manifest?.synthetic ?: false,
                        collectionCaveats(desktopFacts),
                        collectionNotes(desktopFacts),
                    )
                },
                onFailure = { ScanUiState.Failed(it.message ?: it::class.simpleName ?: "Scan failed") },
            )
        }
    }

    fun checkLink(url: String) {
        // Blank input clears the result instead of analyzing; any other text loads the analyzer
        // and intel if needed.
        _link.update { if (url.isBlank()) null else analyzer.analyze(url) }
    }

    fun clearLink() {
        _link.update { null }
    }

    /** Random per-session salt for the password digests. */
    private val sessionSalt = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** Digests seen this session, for reuse detection. Never the plaintext. */
    private val seenDigests = mutableSetOf<String>()

    /**
     * Check one password. Only a salted SHA-256 digest is kept, for reuse detection; the
     * breach answer comes from [DesktopIntel].
     */
    fun checkPassword(label: String, password: String) {
        // Empty passwords are ignored; a blank label is still accepted and gets numbered.
        if (password.isEmpty()) return
        val md = MessageDigest.getInstance("SHA-256")
        md.update(sessionSalt)
        // Salt then password bytes are hashed and written as lowercase hex, two characters per
        // byte, so the 32-byte digest becomes 64 characters.
        val digest = md.digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
        // Set.add returns false for a digest already present, so the second check of the same
        // password is marked reused and the first is not.
        val reused = !seenDigests.add(digest)
        // Unlabelled checks are numbered by list position: with two entries already, the next
        // becomes "Password 3". The breach lookup is given the plaintext.
        _passwords.update { existing ->
            existing + PasswordCheck(
                label.ifBlank { "Password ${existing.size + 1}" },
                intel.isPasswordBreached(password),
                reused,
                password.length,
            )
        }
    }

    fun clearPasswords() {
        // Clearing digests with the list keeps reuse detection in step; a password checked
        // afterwards is not flagged reused.
        seenDigests.clear()
        _passwords.value = emptyList()
    }

    /** Summary of the passwords checked this session, or null if none were. */
    private fun passwordAudit(): PasswordAudit? = _passwords.value.takeIf { it.isNotEmpty() }?.let {
        // Only a breach answer of true counts, so a null answer is not counted; under 12
        // characters counts as short, so lengths 8, 15 and 11 give 2.
        PasswordAudit(
            it.size,
            it.count { p -> p.breached == true },
            it.count { p -> p.reusedInSession },
            it.count { p -> p.length < 12 },
        )
    }

    /**
     * Scan a whole folder (walking subfolders) for photos and check each for leftover location,
     * updating [photos] as it goes so the UI can show progress.
     */
    fun scanPhotos(folder: File) {
        scope.launch {
            // Resetting with running set clears counts from any previous run before the walk.
            _photos.value = PhotoScanState(folder = folder.absolutePath, running = true)
            withContext(Dispatchers.IO) {
                var checked = 0
                var withGps = 0
                var clean = 0
                var unreadable = 0
                var capped = false
                // walkTopDown includes subfolders; non-files and unlisted extensions are skipped
                // and never count toward the cap.
                for (f in folder.walkTopDown()) {
                    // The extension is lowercased first, so "IMG.JPG" matches "jpg".
                    if (!f.isFile || f.extension.lowercase() !in PHOTO_EXTENSIONS) continue
                    // Tested before incrementing: the 20000th photo is still inspected, and capped
                    // is set only when a 20001st turns up, so exactly 20000 photos is not reported
                    // as capped.
                    if (checked >= MAX_PHOTOS) { capped = true; break }
                    checked++
                    when (inspect(f)) {
                        ExifGps.Verdict.HAS_GPS -> withGps++
                        ExifGps.Verdict.UNREADABLE -> unreadable++
                        else -> clean++
                    }
                    // Published after every photo with capped false; only the final state carries
                    // capped.
                    _photos.value = PhotoScanState(folder.absolutePath, true, checked, withGps, clean, unreadable, false)
                }
                _photos.value = PhotoScanState(folder.absolutePath, false, checked, withGps, clean, unreadable, capped)
            }
        }
    }

    /** Scan a chosen set of photo files (from a picker), off the main thread like [scanPhotos]. */
    fun scanPhotoFiles(files: List<File>) {
        // An empty selection leaves the photos state untouched.
        if (files.isEmpty()) return
        scope.launch {
            withContext(Dispatchers.IO) {
                var checked = 0
                var withGps = 0
                var clean = 0
                var unreadable = 0
                // Files are taken as given: no extension filter or cap applies here.
                for (f in files) {
                    checked++
                    when (inspect(f)) {
                        ExifGps.Verdict.HAS_GPS -> withGps++
                        ExifGps.Verdict.UNREADABLE -> unreadable++
                        else -> clean++
                    }
                    // The folder field is an empty string for a file selection.
                    _photos.value = PhotoScanState("", true, checked, withGps, clean, unreadable, false)
                }
                _photos.value = PhotoScanState("", false, checked, withGps, clean, unreadable, false)
            }
        }
    }

    fun clearPhotos() {
        _photos.value = PhotoScanState()
    }

    /** Reads only the head of a photo for EXIF, not the whole file. */
    private fun inspect(file: File): ExifGps.Verdict = try {
        // The buffer is the file length capped at 524288 bytes: a 3 MB photo reads only its first
        // 524288 bytes, while a 100 KB one is read whole.
        val head = ByteArray(minOf(file.length(), 512 * 1024L).toInt())
        file.inputStream().use { it.read(head) }
        ExifGps.inspect(head)
    } catch (_: Exception) {
        // Any exception, such as a vanished or unreadable file, counts as UNREADABLE instead of
        // stopping the scan.
        ExifGps.Verdict.UNREADABLE
    }

    private companion object {
        /** Extensions treated as photos. */
        val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "jpe", "heic", "heif", "png", "webp")

        /**
         * Most photos scanPhotos inspects per folder; more than this ends the walk with capped
         * set.
         */
        const val MAX_PHOTOS = 20000
    }
}
