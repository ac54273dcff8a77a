package com.seldador.sensor

/** What the engine recommends doing about a detection, strongest first. */
enum class Response {
    /** Stop the process. */
    KILL,
    /** Hold the process and look into it; the enforcer stops it instead. */
    SUSPEND,
    /** Look into it. */
    ALERT,
    /** Note it. */
    OBSERVE,
}
