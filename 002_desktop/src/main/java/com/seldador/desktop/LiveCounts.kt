/*
 * Holds live counts of processes, connections and DNS, each defaulting to zero.
 */
package com.seldador.desktop

data class LiveCounts(val processes: Int = 0, val connections: Int = 0, val dns: Int = 0)
