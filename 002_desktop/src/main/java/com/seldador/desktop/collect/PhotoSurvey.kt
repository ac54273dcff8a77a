package com.seldador.desktop.collect

import com.seldador.core.analysis.ExifGps
import java.io.File
import java.nio.file.Files

/**
 * Photo-location **survey**: walk a folder of photos and have [ExifGps] inspect the head of each
 * file (at most 512 KiB), and report how many carry location tags as counts only.
 *
 * Read-only: the photos are never modified. The walk is bounded ([MAX_FILES]) so a huge photo
 * library cannot stall a check.
 */
object PhotoSurvey {

    /** Photo extensions whose metadata [ExifGps] is asked to inspect. */
    private val PHOTO_EXTENSIONS = setOf("jpg", "jpeg", "jpe", "heic", "heif", "png", "webp")

    /** Bound on how many photos one check inspects — the survey must not stall. */
    const val MAX_FILES = 5_000

    /**
     * @property scanned photos actually inspected.
     * @property withLocation photos carrying location (GPS) metadata.
     * @property unsupported photos whose metadata could not be decided (unsupported or unreadable)
     *   — counted so such a photo is never silently excluded.
     * @property skippedCloudOnly photos that are **cloud-only placeholders** — skipped rather than
     *   inspected so surveying a synced library does not trigger a download of every photo;
     *   counted so a mostly-cloud library is not reported as clean.
     */
    data class Result(val scanned: Int, val withLocation: Int, val unsupported: Int, val skippedCloudOnly: Int)

    /**
     * Survey [folder] (recursively) and count photos carrying location metadata.
     * Returns `null` when [folder] is missing or not a directory, or when nothing could be
     * inspected but something was skipped.
     */
    fun survey(folder: File?): Result? {
        if (folder == null || !folder.isDirectory) return null
        /*
         * An empty folder or one with no photos still yields Result(0, 0, 0, 0), not null.
         */
        var scanned = 0
        var located = 0
        var unsupported = 0
        var cloudOnly = 0
        /*
         * The MAX_FILES bound counts every file with a photo extension, so skipped cloud-only and
         * zero-byte files use up the budget too.
         */
        folder.walkTopDown()
            .onEnter { dir -> !dir.isHidden } // never walk into hidden directories
            .filter { it.isFile && it.extension.lowercase() in PHOTO_EXTENSIONS }
            .take(MAX_FILES)
            .forEach { file ->
                // Skip cloud-only placeholders: inspecting one would force a download.
                // They are counted (skippedCloudOnly), not scanned.
                if (isCloudOnly(file)) {
                    cloudOnly++
                    return@forEach
                }
                // A zero-byte file is not a photo — skip it.
                if (file.length() <= 0) return@forEach
                // Only decided photos add to scanned; undecidable ones are tallied separately and
                // never count toward scanned.
                when (inspect(file)) {
                    ExifGps.Verdict.HAS_LOCATION -> { scanned++; located++ }
                    ExifGps.Verdict.NO_LOCATION -> scanned++
                    // An undecidable photo is counted, not silently dropped.
                    ExifGps.Verdict.UNSUPPORTED, ExifGps.Verdict.UNREADABLE -> unsupported++
                }
            }
        // Nothing inspected but something skipped (undecidable and/or cloud-only): forfeit the verdict
        // (null) rather than calling it clean.
        return if (scanned == 0 && (unsupported > 0 || cloudOnly > 0)) null
        else Result(scanned, located, unsupported, cloudOnly)
    }

    /**
     * Whether [file] is a **cloud-only placeholder** (not downloaded locally). Reading such a file
     * triggers a download, so [survey] skips them.
     * Detected from the Windows `FILE_ATTRIBUTE_OFFLINE` (0x1000) / `FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS`
     * (0x400000) attributes; on any other platform (or if the attribute is unreadable) this is false
     * and the file is inspected as before.
     */
    private fun isCloudOnly(file: File): Boolean = try {
        // The cast sits inside the try, so an unexpected attribute type also falls through to
        // false.
        val attrs = Files.getAttribute(file.toPath(), "dos:attributes") as Int // may throw (non-Windows)
        // Any one flag is enough, e.g. 0x401020 has the 0x400000 bit set and counts as cloud-only.
        attrs and (FILE_ATTRIBUTE_OFFLINE or FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS) != 0
    } catch (_: Exception) {
        false // attribute unavailable (non-Windows or unreadable) → inspect normally
    }

    private const val FILE_ATTRIBUTE_OFFLINE = 0x1000
    private const val FILE_ATTRIBUTE_RECALL_ON_DATA_ACCESS = 0x400000

    /**
     * Inspect one photo's head: reads at most 512 KiB from the start of the file and lets
     * [ExifGps] decide. [ExifGps.Verdict.UNREADABLE] on any I/O problem.
     */
    private fun inspect(file: File): ExifGps.Verdict = try {
        // Read at most 512 KiB from offset 0, so the data held is bounded.
        val peek = ByteArray(minOf(file.length(), 524_288L).toInt())
        // The buffer is sized from the length read just before, so a file that grows in the
        // meantime is still read only up to 512 KiB.
        file.inputStream().use { it.read(peek) }
        ExifGps.inspect(peek)
    } catch (_: Exception) {
        // A file deleted or locked between listing and reading lands here rather than aborting the
        // walk.
        ExifGps.Verdict.UNREADABLE
    }
}
