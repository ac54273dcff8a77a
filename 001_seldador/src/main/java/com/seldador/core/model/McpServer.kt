package com.seldador.core.model

/** An MCP server declared in an AI app's config file. */
data class McpServer(
    val name: String,
    /** The command that starts it, when given. */
    val launcher: String?,
    val configFile: String
)
