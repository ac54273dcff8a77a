package com.seldador.sensor

import com.seldador.core.model.Finding

/**
 * One behaviour the engine flagged: the [finding] says what and how bad, [response] what to do.
 * [pid] and [image] name the process to act on; null when there is none (a DNS pattern, say).
 */
data class Detection(
    val finding: Finding,
    val response: Response,
    val pid: Long? = null,
    val image: String? = null,
)
