/*
 * Draws four Compose screens that read and drive a shared AppState: link checking, password
 * checking, photo location counting and an About page. Input goes from locally remembered text
 * fields into AppState calls such as checkLink, checkPassword and scanPhotos. Results come back
 * through state flows collected with collectAsState, so each screen recomposes when AppState
 * publishes. The photo screen also opens system pickers: on Windows it tries a PowerShell-driven
 * shell dialog through pickFolderNative, and it falls back to a Swing chooser through pickFolder
 * when that returns Unavailable. The About screen reports the runtime network block status by
 * reading NoNetwork.gaps through blockLabel and tone.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.seldador.core.model.LinkVerdict
import com.seldador.desktop.AppState
import com.seldador.desktop.NoNetwork
import com.seldador.desktop.collect.Shell
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tool screens: link, password and photo-location checks, plus the About screen.
 * Each check runs against data bundled with the app, and each screen states
 * plainly what it could not do.
 */

@Composable
fun LinkScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    // analysis is null until AppState publishes a result, and the whole result section below is
    // skipped while it is null.
    val analysis by state.link.collectAsState()
    // raw lives only in this composable and is not restored from AppState, so returning to the
    // screen starts with an empty field while state.link may still hold the previous analysis.
    var raw by remember { mutableStateOf("") }

    ScrollableColumn(spacing = 16.dp) {
        Text("Check a link", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Paste a link before you open it. Seldador reads the address itself — it never visits it, and cannot: this app has no way to make a network request.",
            color = c.inkMuted,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Deliberately not selectable.
        DisableSelection {
            // onValueChange both stores the text and calls checkLink, so the analysis is
            // recomputed on every keystroke; the Done key and the Check button run it again on the
            // same text.
            OutlinedTextField(
                value = raw,
                onValueChange = { raw = it; state.checkLink(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Link") },
                placeholder = { Text("https://…") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { state.checkLink(raw) }),
                singleLine = true,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both buttons are disabled for blank text. Clear resets the local field and calls
            // clearLink, and it needs both, because clearing only one would leave the field and
            // the shown analysis out of step.
            PrimaryButton("Check", enabled = raw.isNotBlank(), onClick = { state.checkLink(raw) })
            SecondaryButton("Clear", enabled = raw.isNotBlank(), onClick = { raw = ""; state.clearLink() })
        }

        // The verdict picks one tone that colours both the label and the risk score. The when is
        // exhaustive over LinkVerdict, so a new verdict value fails to compile here and in
        // verdictLabel until it is mapped.
        analysis?.let { result ->
            val tone = when (result.verdict) {
                LinkVerdict.DANGEROUS -> c.critical
                LinkVerdict.SUSPICIOUS -> c.high
                LinkVerdict.UNKNOWN -> c.medium
                LinkVerdict.SAFE -> c.pass
            }
            Card {
                Text(verdictLabel(result.verdict), color = tone, style = MaterialTheme.typography.labelSmall)
                // The headline prefers displayHost, then host, and shows the could-not-read
                // message only when both are null.
                Text(
                    result.displayHost ?: result.host ?: "Could not read an address from that",
                    color = c.ink,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The registrable domain is the site the link actually leads to.
                result.registrableDomain?.let { org ->
                    KeyValueRow("The site you would actually reach", org)
                }
                // The brand row and the registrable domain row appear only when the analysis
                // supplies them, so an ordinary link shows just the headline and the score.
                result.impersonatedBrand?.let { brand ->
                    KeyValueRow("Looks like it is imitating", brand, valueColor = c.critical)
                }
                // riskScore is printed as given, followed by / 100; this screen does not clamp or
                // round it.
                KeyValueRow("Risk score", "${result.riskScore} / 100", valueColor = tone)

                if (result.verdict == LinkVerdict.UNKNOWN) {
                    Text(
                        "Unknown is a real answer, not a failure. Following this link to see where it goes is the one thing Seldador will not do.",
                        color = c.inkMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            // Signals are shown heaviest first, and sortedByDescending builds a new list, so the
            // order inside the analysis is untouched. For weights 30, 5 and 15 the rows read +30,
            // +15, +5. The header count is the number of signals, not their summed weight.
            if (result.signals.isNotEmpty()) {
                SectionHeader("What Seldador noticed", result.signals.size.toString())
                Card {
                    result.signals.sortedByDescending { it.weight }.forEach { signal ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // weight(1f) lets the explanation take the remaining width and wrap,
                            // which keeps the weight figure against the right edge.
                            Text(signal.explanation, color = c.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                            Spacer(Modifier.size(12.dp))
                            Text("+${signal.weight}", color = c.inkMuted, style = LedgerNumberStyle)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps each verdict to its label. SAFE is shown as nothing suspicious found rather than safe,
 * which matches the screen's claim that only the address text is read.
 */
private fun verdictLabel(verdict: LinkVerdict) = when (verdict) {
    LinkVerdict.SAFE -> "NOTHING SUSPICIOUS FOUND"
    LinkVerdict.SUSPICIOUS -> "SUSPICIOUS"
    LinkVerdict.DANGEROUS -> "DANGEROUS"
    LinkVerdict.UNKNOWN -> "UNKNOWN"
}

/**
 * Checks typed passwords against the bundled list through AppState and lists every result of the
 * session taken from state.passwords.
 */
@Composable
fun PasswordScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    // checks is the session list held by AppState, so results outlive this composable while the
    // typed text does not.
    val checks by state.passwords.collectAsState()
    var password by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }

    // Shown up front, before any result, so a missing or placeholder corpus
    // is never mistaken for a clean result.
    val corpusAvailable = state.intel.isComplete()
    // synthetic is false when there is no manifest at all. Neither value is a state flow, so both
    // are read again on each recomposition rather than observed.
    val synthetic = state.intel.manifest?.synthetic == true

    ScrollableColumn(spacing = 16.dp) {
        Text("Check a password", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Checked against a list of breached passwords built into the app. Nothing is sent anywhere — not the password, not a hash of it, not even the fact that you checked.",
            color = c.inkMuted,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The synthetic case is tested first, so a placeholder corpus shows only its own notice
        // even when the list is also incomplete; with a complete real corpus neither notice
        // appears.
        when {
            synthetic -> Notice("This build ships placeholder data instead of the real breach corpus, so a result here means nothing. Reported rather than hidden.")
            !corpusAvailable -> Notice("The breach list is not bundled in this build, so passwords cannot be checked. Seldador will say \u201ccould not check\u201d, never \u201cnot found\u201d.")
        }

        DisableSelection {
            // The label is free text used only as the heading of the result card; it is cleared
            // together with the password after each check.
            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                label = { Text("What is it for? (optional, never leaves the app)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        DisableSelection {
            // The Done key runs the same steps as the Check it button: it hands label and password
            // to checkPassword, then empties both fields so the password does not stay in this
            // composable's state.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { state.checkPassword(label, password); password = ""; label = "" }),
                singleLine = true,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The button is enabled on isNotEmpty rather than isNotBlank, so a password made only
            // of spaces can still be checked.
            PrimaryButton("Check it", enabled = password.isNotEmpty()) {
                state.checkPassword(label, password)
                password = ""; label = ""
            }
            // clearPasswords empties the session list in AppState; the button is off when there is
            // nothing to forget.
            SecondaryButton("Forget these results", enabled = checks.isNotEmpty(), onClick = { state.clearPasswords() })
        }

        if (checks.isNotEmpty()) {
            // The header shows how many results are in the session, and the cards follow in the
            // order AppState keeps them.
            SectionHeader("This session", "${checks.size} checked")
            checks.forEach { check ->
                Card {
                    // breached has three values: true for a hit, false for a miss, and null when
                    // no check ran. null must stay separate from false, so that a missing list
                    // never reads as not found.
                    val tone = when (check.breached) {
                        true -> c.critical
                        false -> c.pass
                        null -> c.notChecked
                    }
                    val word = when (check.breached) {
                        true -> "FOUND IN A BREACH"
                        false -> "NOT IN THE LIST"
                        null -> "COULD NOT CHECK"
                    }
                    Text(word, color = tone, style = MaterialTheme.typography.labelSmall)
                    Text(check.label, color = c.ink, style = MaterialTheme.typography.bodyLarge)

                    when (check.breached) {
                        true -> Text(
                            "This exact password appears in public breach lists. Attackers try these first, on every site. Change it wherever you have used it.",
                            color = c.inkMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        false -> Text(
                            "Not in the bundled list. That is not the same as safe — the list is large but finite, and a password can be weak without ever having been breached.",
                            color = c.inkMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        null -> Text(
                            "The breach list was not available, so no check was performed.",
                            color = c.inkMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // reusedInSession comes from AppState; this screen only displays the flag.
                    if (check.reusedInSession) {
                        Text(
                            "You already entered this same password on this screen.",
                            color = c.high,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        )
                    }
                    // The length warning does not depend on the breach result. A 9-character
                    // password that is not in the list still gets it, reading 9 characters, and a
                    // password of 12 or more characters gets nothing.
                    if (check.length < 12) {
                        Text(
                            "${check.length} characters. Length is what actually resists guessing; aim for at least twelve.",
                            color = c.medium,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // The count in this notice includes every entry in checks, including those that could
            // not be checked.
            Notice(
                "These results feed the next scan as \u201c${checks.size} passwords checked\u201d. " +
                    "They describe only what you typed here — Seldador has not read your browser's saved passwords and will not.",
            )
        }
    }
}

/**
 * Counts photos that carry location data, from a picked set of files or from a whole folder, and
 * shows progress and totals from state.photos.
 */
@Composable
fun PhotoScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    val photos by state.photos.collectAsState()
    // scope is tied to this screen's place in the composition and runs the folder pick, so the
    // click handler returns at once.
    val scope = rememberCoroutineScope()
    // Keeps the folder button disabled while a folder picker is open.
    var pickingFolder by remember { mutableStateOf(false) }

    ScrollableColumn(spacing = 16.dp) {
        Text("File location", color = c.ink, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Most phones write the exact spot a photo was taken into the file. Sharing the file shares the address. " +
                "Seldador counts how many of yours do this — it does not read where, and cannot.",
            color = c.inkMuted,
            style = MaterialTheme.typography.bodyMedium,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PrimaryButton("Choose photos…", enabled = !photos.scanning) {
                // The file dialog is shown inside the click handler and returns only after the
                // user closes it. An empty list, whether from cancelling or from a failed dialog,
                // starts no scan.
                val picked = pickImageFiles()
                if (picked.isNotEmpty()) state.scanPhotoFiles(picked)
            }

            SecondaryButton("Or a whole folder…", enabled = !photos.scanning && !pickingFolder) {
                // The owner handle comes from whichever window has keyboard focus, if it is a
                // ComposeWindow; otherwise 0 is passed and the native dialog opens without a
                // parent.
                val window = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .activeWindow as? androidx.compose.ui.awt.ComposeWindow
                val owner = window?.windowHandle ?: 0L

                // The flag is set before launch so a second click cannot start another pick before
                // the coroutine begins.
                pickingFolder = true
                scope.launch {
                    // Native picker first; the Swing chooser where it is unavailable.
                    try {
                        // The PowerShell picker blocks until the user answers, so it runs on the
                        // IO dispatcher. The Swing fallback below is modal, so it runs on the Swing
                        // dispatcher: blocking inside a task of the scope's frame dispatcher lets a
                        // nested frame run that dispatcher's queue again and breaks it.
                        val folder = when (val picked = withContext(Dispatchers.IO) { pickFolderNative(owner) }) {
                            is Picked.Folder -> picked.file
                            // Cancelled ends the pick with no scan and, unlike Unavailable, does
                            // not fall back to the Swing chooser, so the user is not asked twice.
                            Picked.Cancelled -> null
                            Picked.Unavailable -> withContext(Dispatchers.Main) { pickFolder() }
                        }
                        // Only a chosen folder starts scanPhotos; a null from either picker does
                        // nothing.
                        if (folder != null) state.scanPhotos(folder)
                    } finally {
                        // This runs on success, cancel and exception alike, so the folder button
                        // cannot stay disabled after a failed pick.
                        pickingFolder = false
                    }
                }
            }
            // Clear is offered only after a finished scan that is not running again.
            SecondaryButton("Clear", enabled = photos.done && !photos.scanning, onClick = { state.clearPhotos() })
        }

        photos.folder?.let { folder ->
            Text(folder, color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
        }

        // scanning and done are separate flags. The progress card shows running counts while
        // scanning, and the result card below needs done to be true.
        if (photos.scanning) {
            Card {
                Text("SCANNING", color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
                Text(
                    "${photos.scanned} photos read, ${photos.withLocation} with a location so far",
                    color = c.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        if (photos.done) {
            // The percentage is an integer rounded down, with a zero guard: 3 of 7 photos gives
            // 300 / 7 = 42, and 0 scanned gives 0 instead of dividing by zero.
            val share = if (photos.scanned > 0) photos.withLocation * 100 / photos.scanned else 0
            // Any photo with a location switches the tone to high; only a count of zero is shown
            // as a pass.
            val tone = when {
                photos.withLocation == 0 -> c.pass
                else -> c.high
            }
            Card {
                Text(if (photos.withLocation == 0) "NO LOCATIONS FOUND" else "LOCATIONS FOUND", color = tone, style = MaterialTheme.typography.labelSmall)
                Text("${photos.withLocation} of ${photos.scanned} photos carry an exact location", color = c.ink, style = MaterialTheme.typography.titleLarge)

                if (photos.withLocation > 0) {
                    Text(
                        "$share% of the photos Seldador could read. " +
                            "Sending one of these to someone sends the place it was taken, usually to within a few metres.",
                        color = c.inkMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Turn off location for the camera on the device that takes them, and strip location when sharing.",
                        color = c.kelp,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    )
                }

                // Files that were not read are listed, not counted as clean.
                if (photos.unsupported > 0 || photos.unreadable > 0) {
                    // The breakdown appears when either count is positive, and each row appears
                    // only for its own non-zero count.
                    Hairline()
                    if (photos.unsupported > 0) {
                        KeyValueRow(
                            "Not a format Seldador reads (HEIC, PNG, WebP)",
                            photos.unsupported.toString(),
                            valueColor = c.notChecked,
                        )
                    }
                    if (photos.unreadable > 0) {
                        KeyValueRow("Could not be read", photos.unreadable.toString(), valueColor = c.notChecked)
                    }
                    Text(
                        "These are not counted as clean. Seldador only reads JPEG, so a library of iPhone HEIC files will mostly land here.",
                        color = c.inkMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Opens an AWT file dialog in multiple-selection mode with no parent frame, with the pattern list
 * set as the initial file name. Showing it blocks until it closes. files gives an empty list on
 * cancel, and any exception also becomes an empty list, so callers only test for emptiness.
 */
private fun pickImageFiles(): List<File> = try {
    val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Choose photos", java.awt.FileDialog.LOAD).apply {
        isMultipleMode = true
        file = "*.jpg;*.jpeg;*.png;*.heic;*.heif;*.tif;*.tiff;*.webp"
    }
    dialog.isVisible = true
    dialog.files?.toList() ?: emptyList()
} catch (_: Exception) { emptyList() }

/**
 * Windows-only folder picker: drives the shell's IFileDialog through PowerShell
 * and reads back the chosen path as Base64. Other systems get [Picked.Unavailable].
 */
fun pickFolderNative(owner: Long): Picked {
    // On any system whose os.name does not start with Windows, or when the property is missing,
    // the function returns Unavailable at once without starting a process, and the caller falls
    // back to Swing.
    if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return Picked.Unavailable

    // The script compiles a small C# class that shows the shell's open dialog in folder mode and
    // prints one final line: OK: followed by the Base64 of the UTF-8 path, or CANCEL. ${'$'}
    // writes a literal dollar sign for PowerShell, while $owner is a Kotlin template that puts the
    // window handle into the script text as a number. With ErrorActionPreference set to Stop, an
    // error halts the script before that line prints.
    val script = """
        ${'$'}ErrorActionPreference = 'Stop'
        Add-Type -TypeDefinition @'
        using System;
        using System.Runtime.InteropServices;
        public static class BtFolderPicker {
          [ComImport, Guid("DC1C5A9C-E88A-4dde-A5A1-60F82A20AEF7")] class FileOpenDialog {}
          [ComImport, Guid("42f85136-db7e-439c-85f1-e4075d135fc8"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
          interface IFileDialog {
            [PreserveSig] int Show(IntPtr parent);
            void SetFileTypes(uint c, IntPtr specs);
            void SetFileTypeIndex(uint i);
            void GetFileTypeIndex(out uint i);
            void Advise(IntPtr sink, out uint cookie);
            void Unadvise(uint cookie);
            void SetOptions(uint fos);
            void GetOptions(out uint fos);
            void SetDefaultFolder(IntPtr si);
            void SetFolder(IntPtr si);
            void GetFolder(out IntPtr si);
            void GetCurrentSelection(out IntPtr si);
            void SetFileName([MarshalAs(UnmanagedType.LPWStr)] string n);
            void GetFileName(out IntPtr n);
            void SetTitle([MarshalAs(UnmanagedType.LPWStr)] string t);
            void SetOkButtonLabel([MarshalAs(UnmanagedType.LPWStr)] string t);
            void SetFileNameLabel([MarshalAs(UnmanagedType.LPWStr)] string t);
            void GetResult(out IShellItem si);
          }
          [ComImport, Guid("43826D1E-E718-42EE-BC55-A1E261C37BFE"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
          interface IShellItem {
            void BindToHandler(IntPtr pbc, IntPtr bhid, IntPtr riid, out IntPtr ppv);
            void GetParent(out IShellItem si);
            void GetDisplayName(uint sigdn, [MarshalAs(UnmanagedType.LPWStr)] out string name);
          }
          public static string Pick(long owner, string title) {
            IFileDialog d = (IFileDialog)new FileOpenDialog();
            uint o; d.GetOptions(out o);
            d.SetOptions(o | 0x20 | 0x40);            // FOS_PICKFOLDERS | FOS_FORCEFILESYSTEM
            d.SetTitle(title);
            int hr = d.Show(new IntPtr(owner));
            if (hr == unchecked((int)0x800704C7)) return null;   // ERROR_CANCELLED
            Marshal.ThrowExceptionForHR(hr);
            IShellItem si; d.GetResult(out si);
            string path; si.GetDisplayName(0x80058000, out path); // SIGDN_FILESYSPATH
            return path;
          }
        }
        '@
        ${'$'}p = [BtFolderPicker]::Pick($owner, 'Choose a folder of photos')
        if (${'$'}p) { 'OK:' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes(${'$'}p)) } else { 'CANCEL' }
    """.trimIndent()

    // The last non-empty output line carries the answer.
    val out = Shell.powershell(script, 1800L)
        ?.lineSequence()
        ?.map { it.trim() }
        ?.lastOrNull { it.isNotEmpty() }

    // CANCEL means the user backed out. OK: is decoded and accepted only if it names an existing
    // directory, and the return inside let leaves the whole function with Picked.Folder. A bad
    // Base64 payload, a path that is not a directory, null output or any other text all give
    // Unavailable, which sends the caller to the Swing chooser.
    return when {
        out == "CANCEL" -> Picked.Cancelled
        out != null && out.startsWith("OK:") -> {
            val folder = runCatching {
                File(String(Base64.getDecoder().decode(out.removePrefix("OK:")), Charsets.UTF_8))
            }.getOrNull()
            folder?.takeIf { it.isDirectory }?.let { return Picked.Folder(it) }
            Picked.Unavailable
        }
        else -> Picked.Unavailable
    }
}

/**
 * This is the Swing folder-only chooser used as the fallback. It returns the selected folder only
 * on approve, and null on cancel, on close or on any exception. Setting the look and feel changes
 * UIManager for the whole process, so later Swing dialogs use it too.
 */
fun pickFolder(): File? = try {
    // System look and feel for the chooser; a failure here is ignored.
    runCatching { javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName()) }
    javax.swing.JFileChooser().apply {
        fileSelectionMode = javax.swing.JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Choose a folder of photos"
    }.takeIf { it.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION }?.selectedFile
} catch (_: Exception) { null }

/**
 * Shows the fixed no-network statement plus live facts: the runtime block status from NoNetwork
 * and details of the bundled data from the intel manifest, each with a fallback when absent.
 */
@Composable
fun AboutScreen(state: AppState) {
    val c = LocalSeldadorColors.current
    // manifest may be null, and each row below shows its own fallback text for that case.
    val manifest = state.intel.manifest

    ScrollableColumn(spacing = 16.dp) {
        Text("About Seldador", color = c.ink, style = MaterialTheme.typography.headlineMedium)

        Card {
            Text("THE PROMISE", color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
            Text(
                "Seldador does not connect to anything. No account, no upload, no server, no analytics. " +
                    "Every check runs against data that ships inside the application.",
                color = c.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        SectionHeader("How that is enforced here")
        Card {
            Text(
                "On a phone the operating system enforces it: the Android build does not hold the INTERNET permission, " +
                    "so the kernel refuses every socket. A desktop has no equivalent, so this build uses two weaker " +
                    "mechanisms and says so rather than implying the same guarantee.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Hairline()
            KeyValueRow("Build fails if any Seldador class references a network API", "enforced", valueColor = c.pass)
            // These two rows are worked out during composition from NoNetwork.gaps through
            // blockLabel and tone; the other rows in this card are fixed text.
            KeyValueRow("java.net.Socket blocked at runtime", blockLabel(0), valueColor = tone(0))
            KeyValueRow("http/https URLs blocked at runtime", blockLabel(1), valueColor = tone(1))
            KeyValueRow("java.nio.channels", "not interceptable", valueColor = c.notChecked)
            KeyValueRow("Native code and child processes", "out of reach", valueColor = c.notChecked)
        }
        Notice(
            "If you want a hard guarantee rather than a strong one, add an outbound firewall rule for this " +
                "application. That is enforced by your operating system, not by us, which is the only kind of " +
                "guarantee worth having.",
        )

        SectionHeader("This build")
        Card {
            KeyValueRow("Operating system", state.os?.displayName ?: "not recognised")
            KeyValueRow("Threat data built on", manifest?.builtOn ?: "not bundled")
            // A count of zero or less shows a dash, the same as a missing manifest, so an empty
            // list is never shown as 0 entries.
            KeyValueRow("Passwords in the list", manifest?.passwordCount?.takeIf { it > 0 }?.toString() ?: "—")
            KeyValueRow("Domains in the list", manifest?.domainCount?.takeIf { it > 0 }?.toString() ?: "—")
            if (manifest?.synthetic == true) {
                Text(
                    "This data is synthetic placeholder content, not a real corpus. Results derived from it are not meaningful and the app labels them as such.",
                    color = c.medium,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                )
            }
        }

        SectionHeader("What Seldador deliberately cannot do")
        Card {
            Text(
                "• Check whether your email address appears in a breach. That needs a service, and there is none.\n" +
                    "• Expand a shortened link. It is reported unknown, never safe.\n" +
                    "• Tell you about threats discovered after this build. The threat data refreshes when the app updates.\n" +
                    "• Read your browser's saved passwords. It could; it will not.\n" +
                    "• Change any setting on this computer. It tells you; you decide.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            "Passing every check does not mean you are safe. It means these particular problems are not present.",
            color = c.inkFaint,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Index 0 is the socket block, anything else the URL block. */
@Composable
private fun blockLabel(index: Int): String {
    // Any gap entry that begins with the subject marks that block as not installed. Because this
    // is a prefix test, an entry such as java.net.SocketImpl would also count against the socket
    // row. With no gaps, both rows read active.
    val gaps = NoNetwork.gaps
    val subject = if (index == 0) "java.net.Socket" else "java.net.URL"
    return if (gaps.any { it.startsWith(subject) }) "could not install" else "active"
}

/**
 * tone recomputes blockLabel and compares the result with the literal active, so renaming that
 * label in blockLabel would turn both rows to the medium colour.
 */
@Composable
private fun tone(index: Int): Color {
    val c = LocalSeldadorColors.current
    return if (blockLabel(index) == "active") c.pass else c.medium
}
