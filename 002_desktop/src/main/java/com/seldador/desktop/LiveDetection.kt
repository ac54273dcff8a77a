/*
 * Pairs a sensor detection with its enforcement result, which may be null.
 */
package com.seldador.desktop

import com.seldador.sensor.Detection
import com.seldador.sensor.EnforcementResult

data class LiveDetection(val detection: Detection, val enforcement: EnforcementResult?)
