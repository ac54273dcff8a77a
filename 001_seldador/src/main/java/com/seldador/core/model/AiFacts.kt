/*
 * What was read about AI apps and their settings. Every property defaults to null, so a caller
 * sets only what it gathered, and null stays distinct from false or empty.
 */
package com.seldador.core.model

data class AiFacts(
    val mcpServers: List<McpServer>? = null,
    val configsWithCredentials: List<CredentialBearingFile>? = null,
    val recallDisabled: Boolean? = null,
    val recallStorePresent: Boolean? = null,
    val recallArtifactCount: Int? = null,
    val guardedBots: List<GuardedBot>? = null,
    val unsafeModelFiles: List<UnsafeModelFile>? = null,
    val modelFilesScanned: Int? = null,
    val aiApps: List<String>? = null,
    val changedMcpServers: List<String>? = null
)
