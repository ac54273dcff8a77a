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
import java.io.FileInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * App-scoped state for the desktop app: collector, intel, scanner and the state flows the
 * screens observe. Everything is in memory except [Settings].
 */
class AppState(private val scope: CoroutineScope) : FixActions {
    private val scanner = SeldadorScanner()
    val fullScan = FullScanController(scope)
    /** Loaded on first use. */
    val intel: DesktopIntel by lazy { DesktopIntel.load() }
    /**
     * Lazy, so intel's domain lists are loaded on the first non-blank link check.
     */
    private val analyzer by lazy {
        UrlAnalyzer(intel.domainBlocklist(), intel.domainAllowlist())
    }

    private val _screen = MutableStateFlow(Screen.SCAN)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    val live = LiveProtectionController()

    private val _scan = MutableStateFlow<ScanUiState>(ScanUiState.FirstRun)
    val scan: StateFlow<ScanUiState> = _scan.asStateFlow()

    private val _link = MutableStateFlow<UrlAnalysis?>(null)
    val link: StateFlow<UrlAnalysis?> = _link.asStateFlow()

    private val _passwords = MutableStateFlow<List<PasswordCheck>>(emptyList())
    val passwords: StateFlow<List<PasswordCheck>> = _passwords.asStateFlow()

    private val _photos = MutableStateFlow(PhotoScanState())
    val photos: StateFlow<PhotoScanState> = _photos.asStateFlow()

    private val _settings = MutableStateFlow(Settings.load())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    private val _desktopFacts = MutableStateFlow<DesktopFacts?>(null)

    /** Raw collector facts from the most recent scan. Updated in lockstep with every write
     * to [_programs]. */
    var desktopFacts: DesktopFacts? = null
        private set

    /** Installed programs found by the most recent scan, held outside [_scan]. */
    private val _programs = MutableStateFlow<List<InstalledProgram>?>(null)
    val programs: StateFlow<List<InstalledProgram>?> = _programs.asStateFlow()

    /** Set when the settings file could not be written. */
    private val _settingsError = MutableStateFlow<String?>(null)
    val settingsError: StateFlow<String?> = _settingsError.asStateFlow()

    /** Bumped whenever the saved history is deleted. */
    private val _historyVersion = MutableStateFlow(0)
    val historyVersion: StateFlow<Int> = _historyVersion.asStateFlow()

    /**
     * Remove saved scan history.
     *
     * Returns false only when a file existed and could not be removed.
     */
    fun deleteHistory(): Boolean {
        // A missing file counts as removed. The version is bumped even when delete fails, so
        // observers re-read either way.
        val removed = ScanHistory.file().let { !it.exists() || it.delete() }
        _historyVersion.value += 1
        return removed
    }

    /** Applies a settings change at once and tries to persist it; a failed write is
     * reported through [settingsError]. */
    fun update(transform: (Settings) -> Settings) {
        // The new settings take effect before the write. A later successful save clears an earlier
        // error.
        val next = transform(_settings.value)
        _settings.value = next
        _settingsError.value = if (Settings.save(next)) null
        else "Could not write " + Settings.file().absolutePath +
            ". Changes apply now but will not survive a restart."
    }

    /** Score of the previous scan in this session. */
    private var previousScore: Int? = null

    /** The platform this JVM is running on, decided once. */
    val os: DesktopOs? = DesktopCollector.detectOs()

    /** The Policy screen's active filter. Set by openPolicy(), reset to ALL when the screen
     * is opened through show(). */
    private val _policyFilter = MutableStateFlow(PolicyFilter.ALL)
    val policyFilter: StateFlow<PolicyFilter> = _policyFilter.asStateFlow()

    fun show(screen: Screen) {
        if (screen == Screen.POLICY) {
            _policyFilter.value = PolicyFilter.ALL
        }
        _screen.value = screen
    }

    fun openPolicy(filter: PolicyFilter) {
        _policyFilter.value = filter
        _screen.value = Screen.POLICY
    }

    fun setPolicyFilter(filter: PolicyFilter) {
        _policyFilter.value = filter
    }

    /** True after seedPreview(): applyFix() then refuses instead of running a fix on sample
     * findings. */
    private var previewData = false

    internal fun seedPreview(complete: ScanUiState.Complete) {
        _scan.value = complete
        previewData = true
    }

    internal fun seedTheme(choice: Settings.ThemeChoice) {
        _settings.value = _settings.value.copy(theme = choice)
    }

    internal fun seedPrograms(list: List<InstalledProgram>) {
        _programs.value = list
    }

    private fun collectionCaveats(d: DesktopFacts?): List<String> = CollectionReport.caveats(d)

    private fun collectionNotes(d: DesktopFacts?): List<String> = CollectionReport.notes(d)

    /** Per-finding fix state, keyed by the finding's key. */
    private val _fixStates = MutableStateFlow<Map<String, FixUiState>>(emptyMap())
    override val fixStates: StateFlow<Map<String, FixUiState>> = _fixStates.asStateFlow()

    /** Bumped after every fix attempt and after every undo. */
    private val _fixLogVersion = MutableStateFlow(0)
    override val fixLogVersion: StateFlow<Int> = _fixLogVersion.asStateFlow()

    override fun fixesFor(f: Finding): List<Fix> = Remediator.fixesFor(f)

    override fun applyFix(f: Finding, fix: Fix) {
        val key = f.key
        if (_fixStates.value[key] is FixUiState.Running) return
        // In preview mode the refusal is shown as a finished result without calling Remediator,
        // and fixLogVersion stays unchanged.
        if (previewData) {
            val refused = FixResult(
                FixStatus.REFUSED,
                "This is the preview with sample findings, so no fix runs here. Run a real scan to fix things.",
                fix.id,
                Target.of(f),
            )
            _fixStates.update { it + (key to FixUiState.Done(refused)) }
            return
        }
        // Running is recorded before the launch, so a second applyFix for the same finding, even
        // one made before the coroutine starts, hits the check above and is ignored.
        _fixStates.update { it + (key to FixUiState.Running(fix.id)) }
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                // Settings are read when the fix runs, not when it was requested.
                Remediator.apply(fix, Target.of(f), Actor.USER, _settings.value)
            }
            _fixStates.update { it + (key to FixUiState.Done(r)) }
            _fixLogVersion.update { it + 1 }
            // A rescan follows only when the fix changed something, so the findings reflect the
            // change.
            if (r.changedSomething) runScan()
        }
    }

    /** A prompt to prefill on the assistant screen. Null = none. */
    private val _assistantPrompt = MutableStateFlow<String?>(null)
    val assistantPrompt: StateFlow<String?> = _assistantPrompt.asStateFlow()

    override fun askAssistant(prompt: String) {
        _assistantPrompt.value = prompt
        show(Screen.ASSISTANT)
    }

    fun clearAssistantPrompt() {
        _assistantPrompt.value = null
    }

    /** Entry ids with an undo in flight. A second undo of the same entry while one is
     * running is ignored. */
    private val _undoing = MutableStateFlow<Set<String>>(emptySet())
    override val undoing: StateFlow<Set<String>> = _undoing.asStateFlow()

    override fun undoFix(entryId: String) {
        if (entryId in _undoing.value) return
        _undoing.update { it + entryId }
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                Remediator.undo(entryId, Actor.USER, _settings.value)
            }
            // The undo result replaces the fix state under its target's key. With no target, no
            // fix state changes, but the log version is still bumped.
            r.target?.let { t -> _fixStates.update { it + (t.key to FixUiState.Done(r)) } }
            _undoing.update { it - entryId }
            _fixLogVersion.update { it + 1 }
            if (r.changedSomething) runScan()
        }
    }

    /**
     * Per-session password salt, generated once and never written anywhere. It makes the
     * digests used for reuse detection worthless outside this process.
     */
    private val sessionSalt: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val seenDigests = mutableSetOf<String>()

    // The dashboard says it is scanning before the scan runs. A failure is reported with a
    // readable message.
    fun runScan() {
        scope.launch {
            // With no collector for this OS the state goes straight to Unsupported, and Scanning
            // is never shown.
            val collector = DesktopCollector.forCurrentOs() ?: run {
                _scan.value = ScanUiState.Unsupported(System.getProperty("os.name") ?: "unknown")
                return@launch
            }
            // Say what is happening, not just that something is.
            _scan.value = ScanUiState.Scanning("Reading system settings…")
            val result = runCatching {
                withContext(Dispatchers.IO) {
                // Intel gets today's date in ISO form (yyyy-MM-dd). The password audit covers
                // whatever checks exist when the scan runs.
                val snapshot = collector.collect(intel.snapshot(LocalDate.now().toString()))
                    .copy(passwordAudit = passwordAudit())
                    .let { base ->
                        // A finished photo scan is part of the audit. Only counts are carried,
                        // never which photo leaked a location.
                        _photos.value.takeIf { it.done }
                            ?.let { p -> base.copy(photosScanned = p.scanned, photosWithLocation = p.withLocation) }
                            ?: base
                    }

                // Both are set before scanner.scan(), so if the scan throws they still hold this
                // collection's facts.
                _programs.value = snapshot.desktop?.installedPrograms

                // Retain the raw collector facts for the caveats and notes of this scan.
                desktopFacts = snapshot.desktop

                scanner.scan(snapshot).also { report ->
                    // Recorded as --scan records it: not when collection is known to be unfinished,
                    // and only while history is kept (record checks the setting).
                    if (snapshot.desktop?.collectionCompleted != false) ScanHistory.record(report, _settings.value)
                }
                }
            }
            // The old score is read before it is replaced, so Complete compares with the scan
            // before; the first scan gets null. A failed scan leaves previousScore unchanged.
            _scan.value = result.fold(
                onSuccess = { report ->
                    // A real scan replaces the preview's sample findings, so fixes run again.
                    previewData = false
                    val before = previousScore
                    previousScore = report.result.score
                    ScanUiState.Complete(
                        report = report,
                        previousScore = before,
                        intelDate = intel.manifest?.builtOn,
                        intelComplete = intel.isComplete(),
                        intelSynthetic = intel.manifest?.synthetic ?: false,
                        collectionCaveats = collectionCaveats(desktopFacts),
                        collectionNotes = collectionNotes(desktopFacts),
                    )
                },
                // e.message, or the class name when there is none.
                onFailure = { e -> ScanUiState.Failed(e.message ?: e::class.simpleName ?: "Scan failed") },
            )
        }
    }

    /** Checked locally. A blank input clears the result. */
    fun checkLink(url: String) {
        // Blank input never reaches analyzer, so it does not trigger loading intel.
        _link.update { if (url.isBlank()) null else analyzer.analyze(url) }
    }
    fun clearLink() { _link.update { null } }

    /**
     * Checks a password against the intel's breach data and for reuse within this session.
     *
     * The password itself is never kept: only its length and a salted digest, which cannot
     * be compared across sessions.
     */
    fun checkPassword(label: String, password: String) {
        // An empty password adds no entry and no digest.
        if (password.isEmpty()) return
        // The salt goes in first, then the password's UTF-8 bytes. The 32-byte digest becomes 64
        // hex characters.
        val digest = MessageDigest.getInstance("SHA-256").run {
            update(sessionSalt)
            digest(password.toByteArray())
        }.joinToString("") { "%02x".format(it) }
        // add() returns false when the digest is already in the set. The first check of a password
        // is therefore not reused, and any later check of the same password in this session is.
        val reused = !seenDigests.add(digest)
        _passwords.update {
            it + PasswordCheck(
                label = label.ifBlank { "Password ${it.size + 1}" },
                breached = intel.isPasswordBreached(password),
                reusedInSession = reused,
                length = password.length,
            )
        }
    }

    /**
     * The digests are cleared as well, so a password checked after this is not matched against
     * ones checked before.
     */
    fun clearPasswords() { seenDigests.clear(); _passwords.value = emptyList() }

    /**
     * Null when nothing was checked. Only an explicit true counts as breached. Weak means under 12
     * characters, so a length of 11 counts and 12 does not.
     */
    private fun passwordAudit(): PasswordAudit? =
        _passwords.value.takeIf { it.isNotEmpty() }?.let { checks ->
            PasswordAudit(
                checked = checks.size,
                breached = checks.count { it.breached == true },
                reused = checks.count { it.reusedInSession },
                weak = checks.count { it.length < 12 },
            )
        }

    /**
     * Scans a folder of photos for embedded GPS locations and folds the counts into the next
     * scan. Hidden directories are skipped. Counts only: never an image, a filename, or a
     * coordinate.
     */
    fun scanPhotos(folder: File) {
        scope.launch {
            // Starting from a fresh state drops done. runScan() then folds in no counts while this
            // walk runs, and none from the previous one.
            _photos.value = PhotoScanState(folder = folder.absolutePath, scanning = true)
            withContext(Dispatchers.IO) {
                var scanned = 0; var withLocation = 0; var unreadable = 0; var unsupported = 0
                folder.walkTopDown()
                    .onEnter { !it.isHidden }
                    .filter { it.isFile && it.length() > 0 }
                    .filter { it.extension.lowercase() in PHOTO_EXTENSIONS }
                    .take(MAX_PHOTOS)
                    .forEach { file ->
                        when (inspect(file)) {
                            ExifGps.Verdict.HAS_LOCATION -> { scanned++; withLocation++ }
                            ExifGps.Verdict.NO_LOCATION  -> scanned++
                            ExifGps.Verdict.UNSUPPORTED  -> unsupported++
                            ExifGps.Verdict.UNREADABLE   -> unreadable++
                        }
                        // Progress every 50 files.
                        if ((scanned + unreadable + unsupported) % 50 == 0) {
                            _photos.value = PhotoScanState(
                                folder = folder.absolutePath, scanning = true,
                                scanned = scanned, withLocation = withLocation,
                                unreadable = unreadable, unsupported = unsupported,
                            )
                        }
                    }
                _photos.value = PhotoScanState(
                    folder = folder.absolutePath, scanning = false,
                    scanned = scanned, withLocation = withLocation,
                    unreadable = unreadable, unsupported = unsupported, done = true,
                )
            }
        }
    }

    /**
     * Scans an explicit selection of photos and folds the counts into the next scan, same as
     * scanPhotos() does for a folder.
     */
    fun scanPhotoFiles(files: List<File>) {
        // An empty selection leaves the previous photo state as it is.
        if (files.isEmpty()) return
        scope.launch {
            // One file shows its own name; three files show "3 photos selected".
            val shown = files.singleOrNull()?.name ?: "${files.size} photos selected"
            _photos.value = PhotoScanState(folder = shown, scanning = true)
            withContext(Dispatchers.IO) {
                var scanned = 0; var withLocation = 0; var unreadable = 0; var unsupported = 0
                // Unlike the folder walk, this publishes no progress, only the final state.
                files.asSequence()
                    .filter { it.isFile && it.length() > 0 }
                    // Same filters and cap as the folder walk, see scanPhotos().
                    .filter { it.extension.lowercase() in PHOTO_EXTENSIONS }
                    .take(MAX_PHOTOS)
                    .forEach { file ->
                        when (inspect(file)) {
                            ExifGps.Verdict.HAS_LOCATION -> { scanned++; withLocation++ }
                            ExifGps.Verdict.NO_LOCATION  -> scanned++
                            ExifGps.Verdict.UNSUPPORTED  -> unsupported++
                            ExifGps.Verdict.UNREADABLE   -> unreadable++
                        }
                    }
                _photos.value = PhotoScanState(
                    folder = shown, scanning = false,
                    scanned = scanned, withLocation = withLocation,
                    unreadable = unreadable, unsupported = unsupported, done = true,
                )
            }
        }
    }

    fun clearPhotos() { _photos.value = PhotoScanState() }

    /**
     * Reads the head of one photo (at most 512 KiB, where EXIF lives) and inspects it in
     * memory. Any read failure counts as unreadable.
     */
    private fun inspect(file: File): ExifGps.Verdict = try {
        // The buffer is never larger than 524,288 bytes, so toInt() cannot overflow. A
        // 2,000,000-byte file gets a 524,288-byte buffer, and a 10,240-byte file gets a
        // 10,240-byte one.
        val head = ByteArray(minOf(file.length(), 524_288L).toInt())
        FileInputStream(file).use { it.read(head) }
        ExifGps.inspect(head)
    } catch (e: Exception) {
        ExifGps.Verdict.UNREADABLE
    }

    companion object {
        /**
         * Files are matched on the lowercased extension, so "IMG_1.JPG" is included.
         */
        val PHOTO_EXTENSIONS: Set<String> = setOf("jpg", "jpeg", "jpe", "heic", "heif", "png", "webp")

        /** Upper bound on the photos inspected in one scan. */
        private const val MAX_PHOTOS = 20000
    }
}
