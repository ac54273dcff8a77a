/*
 * Runs each software rule through RuleCase with three sample programs and a builder for Chrome
 * extensions. The programs swap roles between cases. Chrome and the unattributed utility are the
 * clean set for the unsupported check, and Chrome and Flash are the clean set for the unattributed
 * check.
 */
package com.seldador.core.rules

import com.seldador.core.model.BrowserExtension
import com.seldador.core.model.InstalledProgram
import kotlin.test.Test

class SoftwareRulesTest {
    private val flash = InstalledProgram("Adobe Flash Player ActiveX", "32.0.0.465", "Adobe", null, false)
    private val chrome = InstalledProgram("Google Chrome", "128.0.6613.120", "Google LLC", null, false)
    /**
     * No publisher, an install folder under the user profile and the last flag set make this the
     * program the unattributed rule reports. That folder is its location evidence.
     */
    private val cool = InstalledProgram("coolutility", "1.0", null, "C:\\Users\\me\\AppData\\Local\\coolutility", true)
    /**
     * The id serves as both id and name. The first list holds the permissions, and findings use
     * browser:id as the subject, such as Chrome:dev.
     */
    private fun ext(id: String, type: String, vararg perms: String) =
        BrowserExtension("Chrome", id, id, "1.0", type, true, perms.toList(), emptyList())

    @Test
    fun `each software rule passes, fails with the subjects and evidence the fixes read, and is not checkable without its fact`() {
        // Only the unpacked extension counts as off-store; store and policy installs pass.
        listOf(
            RuleCase(
                SoftwareRules.UnsupportedPrograms, win(),
                win { copy(installedPrograms = listOf(chrome, cool)) },
                win { copy(installedPrograms = listOf(chrome, flash)) },
                mapOf(flash.name to mapOf("endedYear" to "2020")),
            ),
            RuleCase(
                SoftwareRules.UnattributedUserWritablePrograms, win(),
                win { copy(installedPrograms = listOf(chrome, flash)) },
                win { copy(installedPrograms = listOf(chrome, cool)) },
                mapOf("coolutility" to mapOf("location" to cool.installLocation!!)),
            ),
            RuleCase(
                SoftwareRules.OffStoreExtensions, win(),
                win { copy(browserExtensions = listOf(ext("a", "store"), ext("b", "policy"))) },
                win { copy(browserExtensions = listOf(ext("a", "store"), ext("dev", "unpacked"))) },
                mapOf("Chrome:dev" to mapOf("installType" to "unpacked")),
            ),
            // A site-specific pattern is not broad reach; <all_urls> is, in either list.
            RuleCase(
                SoftwareRules.BroadReachExtensions, win(),
                win { copy(browserExtensions = listOf(ext("a", "store", "*://*.example.com/*", "storage"))) },
                win { copy(browserExtensions = listOf(ext("a", "store", "storage"), ext("spy", "store", "tabs", "<all_urls>"))) },
                mapOf("Chrome:spy" to mapOf("browser" to "Chrome", "id" to "spy")),
            ),
        ).forEach { it.verify() }
    }
}
