package com.dalvano.app.core.analysis.patterns

/** Separates shortages of future information from actual failures to reproduce a pattern. */
enum class ProspectiveStatus {
    /**
     * The first two values mean too little future data, not a failure.
     */
    NotEnoughFutureData,
    Pending,
    Continuing,
    Strengthening,
    Weakening,
    NotReproduced,
    Inconclusive
}
