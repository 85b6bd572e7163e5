/*
 * Retries recognition for one source: it acquires an attempt, asks the remote again, settles an
 * acknowledged answer, applies it, and reschedules while items stay pending. After each suspending
 * call it returns early if isCurrent(token, lifetime) fails.
 */
package video.pose.app.speech

internal suspend fun SpeechTranscriptsController.recognizeAgain(
    requests: SpeechRecognitionRequests,
    source: SpeechSource,
    lifetime: SpeechReaderLifetime,
    token: Int,
) {
    val acquired = requests.acquire(
        source,
        lifetime,
    )
    if (!isCurrent(token, lifetime)) return
    if (acquired is SpeechRecognitionAcquire.Refused) {
        _recognitionRefusals.value = _recognitionRefusals.value +
            (source.key to acquired.reason)
        applyAnswer(
            requested = listOf(source),
            result = SpeechFetch.Rejected,
            generation = token,
            lifetime = lifetime,
        )
        return
    }
    // A transient acquire records a refusal reason but applies no answer, unlike a refusal.
    if (acquired === SpeechRecognitionAcquire.Transient) {
        _recognitionRefusals.value = _recognitionRefusals.value +
            (source.key to "principal_unavailable")
        return
    }

    val ready =
        acquired as? SpeechRecognitionAcquire.Ready
            ?: return
    val attempt = ready.attempt
    _recognitionRefusals.value = _recognitionRefusals.value - source.key
    val answer = remote.again(attempt)
    if (!isCurrent(token, lifetime)) return
    if (answer.acknowledges(attempt)) {
        val settled = fencedIo(token, lifetime) {
            requests.settled(attempt, answer)
        }
        // Any settle result other than true, including null, stops before the answer is applied.
        if (settled != true) return
    }
    if (!isCurrent(token, lifetime)) return
    applyAnswer(
        requested = listOf(source),
        result = answer,
        generation = token,
        lifetime = lifetime,
    )
    if (
        answer is SpeechFetch.Items &&
        answer.items.any { it.status == SpeechStatus.PENDING }
    ) {
        // Pending items mark the source as due and relaunch it after the first pending delay.
        due.add(source.key)
        relaunch(pendingDelaysMs.first())
    }
}
