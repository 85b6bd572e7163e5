package video.pose.core.album

/**
 * One run observation joined with the scope values under which the server
 * enumerated it: its [generation], its [exchanges] and its [freshness].
 */
data class ServerRunObservation(
    val run: ServerRun,
    val generation: Long = 0L,
    val exchanges: Map<String, String> = emptyMap(),
    val freshness: Freshness = Freshness.FRESH,
)
