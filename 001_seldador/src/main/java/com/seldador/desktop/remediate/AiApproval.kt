/*
 * Shows an always-on-top Swing window asking the local user to approve or decline a fix or undo
 * that an AI assistant requested. It blocks the caller until an answer arrives or the timeout
 * passes. The window is built on the event thread while the caller waits on a future. The buttons
 * and the closing of the window complete that future, and the first completion wins. On timeout or
 * any other failure while waiting, the window is disposed by a later task on the event thread.
 */
package com.seldador.desktop.remediate

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Asks the person at this computer, in a window, to approve a fix or an undo
 * requested by an AI assistant.
 *
 * Silence is no, and the default button is Decline. Without a display there is
 * nobody to ask, which is reported as NO_DISPLAY.
 */
object AiApproval {

    enum class Answer { APPROVED, DECLINED, TIMED_OUT, NO_DISPLAY }

    /** How long the prompt waits before it counts as no. */
    const val TIMEOUT_SECONDS: Long = 120

    fun ask(fix: Fix, t: Target, undo: Boolean = false, timeoutSeconds: Long = TIMEOUT_SECONDS): Answer {
        if (GraphicsEnvironment.isHeadless()) return Answer.NO_DISPLAY
        val answer = CompletableFuture<Answer>()
        // Set by the building task. The dispose tasks queued later run after it on the same event
        // thread, so they see the frame.
        var frameRef: JFrame? = null
        SwingUtilities.invokeLater {
            val frame = JFrame(if (undo) "Seldador: approve an undo" else "Seldador: approve a fix")
            frameRef = frame
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.isAlwaysOnTop = true
            // Closing the window is a no, never a yes.
            frame.addWindowListener(object : WindowAdapter() {
                // This also fires after a button's dispose. The future ignores it once it already
                // holds an answer, so DECLINED lands here only when the window is closed without a
                // button.
                override fun windowClosed(e: WindowEvent) { answer.complete(Answer.DECLINED) }
            })

            val html = buildString {
                append("<html><body style='width:380px;font-family:sans-serif'>")
                append("<p style='font-size:13px'><b>An AI assistant wants to ")
                append(if (undo) "undo" else "apply")
                append(" a fix on this computer.</b></p><br>")
                append("<p><b>").append(esc(fix.title)).append("</b></p>")
                // A blank target title falls back to its key.
                append("<p>For: ").append(esc(t.title.ifBlank { t.key })).append("</p><br>")
                append("<p>").append(esc(fix.whatChanges)).append("</p>")
                fix.sideEffects?.let { append("<br><p><b>Side effects:</b> ").append(esc(it)).append("</p>") }
                append("<br><p>It needs administrator rights, so after you approve, Windows will ")
                append("ask too. ")
                append(if (fix.reversible) "It can be undone from Recent fixes."
                    else "It cannot be undone: " + esc(fix.notReversibleWhy ?: ""))
                append("</p><br><p style='color:#555'>No answer in two minutes means no.</p>")
                append("</body></html>")
            }

            val label = JLabel(html)
            label.border = BorderFactory.createEmptyBorder(16, 18, 8, 18)

            val approve = JButton(if (undo) "Approve undo" else "Approve fix")
            approve.addActionListener { answer.complete(Answer.APPROVED); frame.dispose() }
            val decline = JButton("Decline")
            decline.addActionListener { answer.complete(Answer.DECLINED); frame.dispose() }
            val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                border = BorderFactory.createEmptyBorder(0, 12, 12, 12)
                add(decline)
                add(approve)
            }

            frame.contentPane.add(label, BorderLayout.CENTER)
            frame.contentPane.add(buttons, BorderLayout.SOUTH)
            frame.rootPane.defaultButton = decline // Enter means no
            frame.pack()
            frame.setLocationRelativeTo(null)
            frame.isVisible = true
            frame.toFront()
            frame.requestFocus()
        }

        return try {
            // If ask were called on the event thread, this wait would stall the building task
            // until the timeout, so the prompt would never show.
            answer.get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            SwingUtilities.invokeLater { frameRef?.dispose() }
            Answer.TIMED_OUT
        } catch (e: Exception) {
            SwingUtilities.invokeLater { frameRef?.dispose() }
            Answer.DECLINED
        }
    }

    /**
     * The ampersand is replaced first, so the entities added for the angle brackets are not
     * escaped a second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
