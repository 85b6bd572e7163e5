package video.pose.core.resource

/** The decision the engine returns each evaluation. Pure data. */
data class ResourcePolicy(
    /** May a NEW recording be started right now? */
    val allowNewRecording: Boolean,
    /** Reason code when [allowNewRecording] is false. */
    val refuseReason: String? = null,
    /** Must an already-running recording be stopped/finalized now (low storage)? */
    val mustStopRecording: Boolean,
    /**
     * May proxy generation run now? False while recording or at severe thermal.
     */
    val allowProxyGeneration: Boolean,
    /**
     * May ORIGINAL transfer run now? False at severe thermal or on low battery without a charger.
     */
    val allowOriginalTransfer: Boolean,
    /**
     * Bandwidth cap in bytes/sec for the ORIGINAL lane, or null = unlimited. Non-null while
     * recording.
     */
    val originalTransferBpsCap: Long?,
    val storageLow: Boolean,
    val batteryLow: Boolean,
    /** Human-readable warnings ("Storage low ...", ...). */
    val warnings: List<String>,
)
