/*
 * Antivirus settings and the threats it knows of. Every property defaults to null, so a value
 * that was not read stays unset.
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
