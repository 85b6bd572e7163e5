package video.pose.app.ui.home

/**
 * The state the record layout is drawn with: recording clocks read zero and the per-phone
 * clocks are cleared.
 */
fun recordLayoutState(state: HomeState): HomeState =
    state.copy(
        headline = layoutFace(state.headline),
        remote = layoutFace(state.remote),
        hint = state.hint?.let(::layoutFace),
        phones = state.phones.map { phone -> phone.copy(recordingMs = null, remainingMs = null) },
        countdown = null,
    )

/**
 * Only a known clock is zeroed: observedMs 12_000 becomes 0, while null stays null, so an unknown
 * clock never reads as zero. Other faces pass through unchanged.
 */
private fun layoutFace(face: Face): Face =
    if (face is Face.Recording) face.copy(observedMs = face.observedMs?.let { 0L }) else face

/**
 * What the first records page is handed to draw, in plain data.
 *
 * The headline shows only when it is blocked, otherwise as loading; the local camera, the
 * phones and the background camera are kept.
 */
fun recordCameraRows(state: HomeState): HomeState =
    HomeState(
        headline = if (state.headline is Face.Blocked) state.headline else Face.Loading,
        local = state.local,
        phones = state.phones.map { phone -> phone.copy(recordingMs = null, remainingMs = null) },
        background = state.background,
    )

/**
 * The two reads the first records page draws the elapsed and remaining words from.
 *
 * Remaining is only shown while an elapsed count is known.
 */
fun recordTiming(state: HomeState, remainingMs: Long?): RecordTiming {
    // With elapsed null, remainingMs 30_000 yields RecordTiming(null, null).
    val elapsed = localHudFacts(state).recordingMs
    return RecordTiming(elapsedMs = elapsed, remainingMs = if (elapsed != null) remainingMs else null)
}

/**
 * Keeps the remote face, the hint, the waiting-for list and the recording summary, and nothing
 * else.
 */
fun recordCaptionState(state: HomeState): HomeState =
    HomeState(
        remote = state.remote,
        hint = state.hint,
        waitingFor = state.waitingFor,
        recordingSummary = state.recordingSummary,
    )
