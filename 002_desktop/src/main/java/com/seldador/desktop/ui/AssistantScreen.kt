/*
 * Builds a scrolling setup page that shows copyable MCP client configuration, all derived from one
 * executable path. AssistantScreen resolves that path once, formats it into two JSON blocks and
 * one terminal command, and hands each to ConfigBlock along with its own copy callback. A single
 * piece of `copied` state, held by AssistantScreen, decides which block's button reads "Copied". A
 * pending question from AppState.assistantPrompt is shown above the configurations while that flow
 * holds a value.
 */
package com.seldador.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.seldador.desktop.AppState

/**
 * MCP setup section: a page heading and intro, then each client's configuration
 * as a copyable code block (the generic "mcpServers" block, the VS Code "servers"
 * block and the Claude Code command), followed by what connecting an assistant grants.
 *
 * The command shown is this running app's own executable plus `--mcp`; when that
 * cannot be resolved, the default install path is shown instead, with a notice.
 */
@Composable
fun AssistantScreen(state: AppState) {
    val colors = LocalSeldadorColors.current
    val clipboard = LocalClipboardManager.current
    // Holds the key of the block copied last: "prompt", "json", "vscode" or "cli". It starts as
    // null. Each block compares against its own key, so copying one block moves the "Copied" label
    // there and returns every other block to its default label. Nothing resets it, so the label
    // stays until another block is copied.
    var copied by remember { mutableStateOf<String?>(null) }

    // This running app's own executable when it is the Seldador launcher;
    // otherwise the default install location, flagged by a notice below.
    val (exe, resolved) = remember {
        // This runs inside a keyless remember, so the process is queried on first composition
        // rather than on every recomposition. runCatching turns any thrown exception into null,
        // and orElse(null) covers an absent command. Both cases fall through to the default
        // install path with resolved set to false.
        val command = runCatching { ProcessHandle.current().info().command().orElse(null) }.getOrNull()
        // The suffix test is case-insensitive, so a path ending in Seldador.EXE still counts as
        // resolved. An executable with any other file name yields the default path and shows the
        // notice below.
        if (command != null && command.lowercase().endsWith("seldador.exe")) {
            command to true
        } else {
            "C:\\Program Files\\Seldador\\Seldador.exe" to false
        }
    }

    // Backslashes are doubled for the JSON string. For example, C:\Program
    // Files\Seldador\Seldador.exe becomes C:\\Program Files\\Seldador\\Seldador.exe, so a
    // client's JSON parser reads the original path back.
    val json = """
        {
          "mcpServers": {
            "seldador": {
              "command": "${exe.replace("\\", "\\\\")}",
              "args": ["--mcp"]
            }
          }
        }
    """.trimIndent()
    // The path is quoted but not escaped, because a terminal takes the Windows path as written.
    // The quotes keep a path with spaces, such as one under Program Files, together as one
    // argument.
    val cli = "claude mcp add seldador -- \"$exe\" --mcp"
    // Uses the same backslash doubling as the mcpServers block. It differs only in the top-level
    // "servers" key and the explicit "type": "stdio" entry.
    val vscode = """
        {
          "servers": {
            "seldador": {
              "type": "stdio",
              "command": "${exe.replace("\\", "\\\\")}",
              "args": ["--mcp"]
            }
          }
        }
    """.trimIndent()

    ScrollableColumn(spacing = SeldadorTokens.Space.s4) {
        Text("Connect an assistant", color = colors.ink, style = MaterialTheme.typography.headlineMedium)
        Text(
            "Any assistant that speaks MCP can query this computer's security " +
                "posture and get real answers instead of guesses — and it works " +
                "regardless of the model behind the assistant: Claude, GPT, " +
                "Gemini, or a local model through Ollama. Seldador is the " +
                "server; the assistant launches it and reads its replies over a " +
                "local pipe. No socket is opened, nothing is bound, and the " +
                "build still fails if any networking code is added. The " +
                "configuration is nearly identical everywhere — usually only " +
                "the file it goes in changes.",
            color = colors.inkMuted,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.widthIn(max = 680.dp),
        )

        // When the question was copied from a finding, surface it here, where
        // the assistant is connected.
        val prompt by state.assistantPrompt.collectAsState()
        // collectAsState recomposes the screen when assistantPrompt changes. So this section
        // appears while the flow holds a non-null question and disappears once it emits null.
        prompt?.let {
            SectionHeader("Your question about a finding")
            // onCopy places `it` on the clipboard, which is the same text shown in the block. It
            // then marks "prompt" so this button alone switches to "Copied".
            ConfigBlock(
                subtitle = "Copy this and paste it into your assistant. If Seldador " +
                    "is not connected to it yet, set that up below first, so the " +
                    "assistant can look at this computer instead of guessing. " +
                    "Seldador has not sent this anywhere.",
                body = it,
                copiedLabel = if (copied == "prompt") "Copied" else "Copy question",
                onCopy = {
                    clipboard.setText(AnnotatedString(it)); copied = "prompt"
                },
            )
            // Dismiss only asks AppState to clear the prompt. The section hides itself through the
            // collected flow rather than through local state.
            SecondaryButton("Dismiss", onClick = { state.clearAssistantPrompt() })
        }

        // Shown only when the fallback path is in use. It warns that every block below contains
        // that default rather than the real location.
        if (!resolved) {
            Notice(
                "You are running Seldador from a source checkout, so the path " +
                    "below is the default install location. Point it at wherever " +
                    "your Seldador.exe actually is.",
            )
        }

        SectionHeader("Most clients — Claude Desktop, Cursor, Windsurf, Cline")
        // The clipboard receives the escaped json string, so what gets pasted matches the
        // displayed block exactly.
        ConfigBlock(
            subtitle = "The same \"mcpServers\" block. It goes in each client's own config file:\n" +
                "  • Claude Desktop — %APPDATA%\\Claude\\claude_desktop_config.json\n" +
                "  • Cursor — %USERPROFILE%\\.cursor\\mcp.json (or .cursor\\mcp.json in a project)\n" +
                "  • Windsurf — %USERPROFILE%\\.codeium\\windsurf\\mcp_config.json\n" +
                "Restart the client afterwards.",
            body = json,
            copiedLabel = if (copied == "json") "Copied" else "Copy config",
            onCopy = { clipboard.setText(AnnotatedString(json)); copied = "json" },
        )

        SectionHeader("VS Code (GitHub Copilot / Cline)")
        // Copies the escaped vscode string under the "vscode" key, independent of the mcpServers
        // block above.
        ConfigBlock(
            subtitle = "VS Code uses a \"servers\" block with an explicit transport. " +
                "Put it in .vscode\\mcp.json in your workspace.",
            body = vscode,
            copiedLabel = if (copied == "vscode") "Copied" else "Copy config",
            onCopy = { clipboard.setText(AnnotatedString(vscode)); copied = "vscode" },
        )

        SectionHeader("Claude Code")
        // Copies the unescaped cli string, which is meant for a terminal rather than a JSON file.
        ConfigBlock(
            subtitle = "Run once in a terminal.",
            body = cli,
            copiedLabel = if (copied == "cli") "Copied" else "Copy command",
            onCopy = { clipboard.setText(AnnotatedString(cli)); copied = "cli" },
        )

        // exe is inserted unescaped here because this is prose shown to the reader, not a string
        // for a JSON parser.
        Text(
            "Any other MCP client works the same way: give it the command " +
                "\"$exe\" with the argument --mcp over stdio. MCP clients " +
                "evolve, so if a file path or key name differs in your version, " +
                "check that client's own MCP documentation — the command and " +
                "argument do not change.",
            color = colors.inkFaint,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 680.dp),
        )

        SectionHeader("What this grants")
        // Both paragraphs share one card, split by a hairline. The second paragraph is styled
        // fainter and capped at the same 680 dp width as the intro text.
        Card {
            Text(
                "Access to this machine's security posture, and to Seldador's fixed list of fixes. Every tool is a question except two — apply a fix and undo a fix — and those refuse unless you turn on \"Let AI assistants apply fixes\" in Settings (off by default). Even then, fixes that need administrator rights stop at the Windows prompt for you to accept, and every change is listed in Recent fixes with Undo.",
                color = colors.inkMuted, style = MaterialTheme.typography.bodyLarge,
            )
            Hairline()
            Text(
                "Seldador's own rule DSK-AI-002 warns that an MCP entry lets a model run the commands it is configured with, and that such entries appear in none of the usual startup locations. That is true of this one too. Add it deliberately, and only for an assistant you trust.",
                color = colors.inkFaint,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.widthIn(max = 680.dp),
            )
        }
    }
}

/**
 * Renders one configuration card: subtitle, divider, the body in a sunken code surface, then a
 * single copy button. It keeps no state of its own. The label and the callback both come from the
 * caller, so switching to "Copied" depends entirely on AssistantScreen's shared `copied` value.
 */
@Composable
private fun ConfigBlock(
    subtitle: String,
    body: String,
    copiedLabel: String,
    onCopy: () -> Unit,
) {
    val colors = LocalSeldadorColors.current
    Card {
        Text(subtitle, color = colors.inkMuted, style = MaterialTheme.typography.bodyMedium)
        Hairline()
        // The body is shown as selectable text inside a code surface; the copy
        // button is the one-click path.
        SelectionContainer {
            // fillMaxWidth lets the code surface span the card whatever the body length. Long
            // lines wrap inside the surface instead of widening the card.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(SeldadorTokens.Radius.md),
                color = colors.surfaceSunk,
            ) {
                Text(
                    text = body,
                    style = LedgerNumberStyle,
                    color = colors.ink,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }
        // Adds a small gap so the copy button does not touch the code surface.
        Spacer(Modifier.height(SeldadorTokens.Space.s2))
        Row(horizontalArrangement = Arrangement.spacedBy(SeldadorTokens.Space.s2), verticalAlignment = Alignment.Top) {
            // onCopy is passed through unchanged, so all clipboard and label logic stays with the
            // caller.
            PrimaryButton(copiedLabel, onClick = onCopy)
        }
    }
}
