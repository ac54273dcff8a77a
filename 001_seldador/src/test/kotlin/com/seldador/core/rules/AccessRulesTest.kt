/*
 * Runs each access rule through RuleCase with three snapshots. The first lacks the rule's fact,
 * the second has the fact read with nothing to flag, and the third must fail. The failing case
 * pins the finding subjects, in order, and the evidence entries that fixes read. Rules that report
 * one finding use an empty subject id, and rules that report one finding per account, drive or
 * setting use that item as the subject.
 */
package com.seldador.core.rules

import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.RemovableDrive
import kotlin.test.Test

class AccessRulesTest {
    /**
     * HardeningFacts() with every field left unset is the missing case for the hardening rules: an
     * unset fact leaves such a rule not checkable.
     */
    private fun hard(h: HardeningFacts) = win { copy(hardening = h) }
    /**
     * 1 shl 30 gives a size of 1,073,741,824 bytes. A null encrypted flag stands for a drive whose
     * state was not read.
     */
    private fun drive(letter: String, encrypted: Boolean?) = RemovableDrive(letter, null, "NTFS", 1L shl 30, encrypted)

    /**
     * Each case carries the rule's own missing, clean and failing snapshots, and verify asserts
     * all three outcomes.
     */
    @Test
    fun `each access rule passes, fails with the subjects and evidence the fixes read, and is not checkable without its fact`() {
        // Evidence values are strings. A count is decimal text such as 2, and an account list is
        // joined with commas as me,admin. For UAC, the two weak settings are separate subjects
        // with empty evidence. Among removable drives only E:, known to be unencrypted, is
        // flagged. F: is encrypted and G: is unknown, so neither is flagged. An empty drive list
        // gives DoesNotApply with its reason rather than Pass.
        listOf(
            // With UAC on, a silent prompt and one on the normal desktop are two findings.
            RuleCase(
                AccessRules.AdminPromptWeakened, hard(HardeningFacts()),
                hard(HardeningFacts(uacEnabled = true, uacConsentPrompt = true, uacSecureDesktop = true)),
                hard(HardeningFacts(uacEnabled = true, uacConsentPrompt = false, uacSecureDesktop = false)),
                mapOf("consentPrompt" to emptyMap(), "secureDesktop" to emptyMap()),
            ),
            RuleCase(
                AccessRules.SignInSecretsExposed, hard(HardeningFacts()),
                hard(HardeningFacts(wdigestPlaintext = false, lsaProtection = true)),
                hard(HardeningFacts(wdigestPlaintext = true, lsaProtection = false)),
                mapOf("wdigest" to emptyMap(), "lsa" to emptyMap()),
            ),
            RuleCase(
                AccessRules.StoredAutoLogonPassword, hard(HardeningFacts()),
                hard(HardeningFacts(autoLogonPasswordStored = false)),
                hard(HardeningFacts(autoAdminLogon = true, autoLogonPasswordStored = true)),
                mapOf("" to mapOf("autoAdminLogon" to "true")),
            ),
            RuleCase(
                AccessRules.SavedRdpPasswords, hard(HardeningFacts()),
                hard(HardeningFacts(savedRdpCredentials = 0)),
                hard(HardeningFacts(savedRdpCredentials = 2)),
                mapOf("" to mapOf("count" to "2")),
            ),
            RuleCase(
                AccessRules.EverydayAdmin, win(),
                win { copy(sessionIsAdministrator = false) },
                win { copy(sessionIsAdministrator = true, administratorAccounts = listOf("me", "admin")) },
                mapOf("" to mapOf("administrators" to "me,admin")),
            ),
            RuleCase(
                AccessRules.PasswordlessAccounts, win(),
                win { copy(passwordlessAccounts = emptyList()) },
                win { copy(passwordlessAccounts = listOf("kid")) },
                mapOf("kid" to mapOf("account" to "kid")),
            ),
            RuleCase(
                AccessRules.GuestAccountOn, win(),
                win { copy(guestAccountEnabled = false) },
                win { copy(guestAccountEnabled = true) },
                mapOf("" to emptyMap()),
            ),
            RuleCase(
                AccessRules.NoLockOnWake, win(),
                win { copy(lockOnWakeEnabled = true) },
                win { copy(lockOnWakeEnabled = false) },
                mapOf("" to emptyMap()),
            ),
            RuleCase(
                AccessRules.UsbAutoRunAllowed, win(),
                win { copy(autoRunBlockedForRemovable = true) },
                win { copy(autoRunBlockedForRemovable = false) },
                mapOf("" to emptyMap()),
            ),
            // A drive whose state is unknown is skipped; no drive at all is nothing to check.
            RuleCase(
                AccessRules.UnencryptedRemovableDrives, win { copy(removableDrives = listOf(drive("E:", null))) },
                win { copy(removableDrives = emptyList()) },
                win { copy(removableDrives = listOf(drive("E:", false), drive("F:", true), drive("G:", null))) },
                mapOf("E:" to mapOf("drive" to "E:")),
                cleanReason = "No removable drive is plugged in right now.",
            ),
        ).forEach { it.verify() }
    }
}
