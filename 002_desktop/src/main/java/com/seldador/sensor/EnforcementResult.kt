package com.seldador.sensor

/** What the enforcer did with one detection; [detail] names the process or the reason. */
data class EnforcementResult(val outcome: EnforcementOutcome, val detail: String)

enum class EnforcementOutcome {
    /** The process was terminated. */
    STOPPED,
    /** The detection does not call for stopping anything (below high severity, or only a warning). */
    NOT_ENFORCED,
    /** The process is a system process or Seldador itself, which are never touched. */
    PROTECTED,
    /** The process had already exited, or its pid now belongs to another program. */
    GONE,
    /** Terminating was refused or did not take effect. */
    FAILED,
}
