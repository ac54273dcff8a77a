/*
 * Records antivirus settings and threat findings in a data class whose nullable, null-defaulted
 * properties let a caller leave any unread value unset.
 */
package com.seldador.core.model

data class AntivirusPosture(
    val tamperProtectionEnabled: Boolean? = null,
    val behaviourMonitoringEnabled: Boolean? = null,
    val downloadScanningEnabled: Boolean? = null,
    val networkInspectionEnabled: Boolean? = null,
    val antiSpywareEnabled: Boolean? = null,
    val knownThreatCount: Int? = null,
    val activeThreatNames: List<String>? = null,
    val exclusionPaths: List<String>? = null,
    val unwantedAppBlocking: Boolean? = null,
    val controlledFolderAccess: Boolean? = null,
    val asrBlockingRules: Set<String>? = null
)
