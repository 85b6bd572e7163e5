/*
 * Validation predicates for speech data: bounded identifier text, complete surrogate pairs,
 * whether a fetch result acknowledges a recognition attempt, and whether a principal fits a reader
 * lifetime. The predicates return false on bad input rather than throwing.
 */
package video.pose.app.speech

val REQUEST_ID = Regex("[A-Za-z0-9_-]{1,128}")

// True when every surrogate in the string belongs to a complete high/low pair.
fun wellFormed(value: String): Boolean {
    var index = 0
    while (index < value.length) {
        val c = value[index]
        if (Character.isHighSurrogate(c)) {
            if (index + 1 < value.length && Character.isLowSurrogate(value[index + 1])) {
                index += 2
                continue
            }
            return false
        }
        if (Character.isLowSurrogate(c)) {
            return false
        }
        index++
    }
    return true
}

/**
 * Both limits apply: 200 three-byte characters pass the 512-character check but fail at 600 UTF-8
 * bytes.
 */
fun idText(value: String?): Boolean =
    value != null && value.length > 0 && value.length <= 512 && !value.contains('\u0000') && wellFormed(value) &&
        value.toByteArray(Charsets.UTF_8).size <= 512

fun SpeechFetch.acknowledges(attempt: SpeechRecognitionAttempt): Boolean {
    // Only an Items result holding exactly one item qualifies; empty or multi-item lists return
    // false.
    val item = (this as? SpeechFetch.Items)?.items?.singleOrNull() ?: return false
    if (
        item.source != attempt.source ||
        item.status == SpeechStatus.UNAVAILABLE ||
        item.version < 0L ||
        item.updatedAtMs < 0L
    ) {
        return false
    }
    // READY needs non-empty, well-formed text of at most 65536 UTF-8 bytes; other accepted
    // statuses need null text.
    if (item.status == SpeechStatus.READY) {
        val text = item.text
        return text != null && text.length > 0 && wellFormed(text) &&
            text.toByteArray(Charsets.UTF_8).size <= 64 * 1024
    }
    return item.text == null
}

fun SpeechPrincipal.matches(lifetime: SpeechReaderLifetime): Boolean =
    idText(deviceId) &&
        idText(accountId) &&
        bindingVersion in 1L until 9007199254740992L &&
        lifetime.readerId == SpeechSurfaces.readerId(accountId, deviceId)
