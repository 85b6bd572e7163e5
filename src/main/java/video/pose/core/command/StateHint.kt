package video.pose.core.command

import kotlinx.serialization.Serializable

/**
 * Hint about a change to shared session state, sent from one device to another.
 * [decode] returns null for text that does not parse or fails validation.
 */
@Serializable
data class StateHint(
    val v: Int = 1,
    val kind: String = KIND,
    val subject: String,
    val sessionId: String,
    val senderDeviceId: String,
    val targetDeviceId: String,
) {
    fun encode(): String = lenientJson.encodeToString(serializer(), this)

    companion object {
        private const val KIND = "pose.video/state-hint"

        // decode rejects any subject outside this set.
        val SUBJECTS =
            setOf(
                "media-manifest",
                "media-wants",
                "command-receipt",
                "pairing-forgotten",
            )

        // runCatching turns every parse failure, including missing required fields, into null
        // instead of an exception.
        fun decode(text: String): StateHint? =
            runCatching { lenientJson.decodeFromString(serializer(), text) }
                .getOrNull()
                ?.takeIf {
                    // Unknown subjects, any other version or kind, and blank ids are all dropped
                    // like unparseable text, so the receiver never acts on them.
                    it.v == 1 &&
                        it.kind == KIND &&
                        it.subject in SUBJECTS &&
                        it.sessionId.isNotBlank() &&
                        it.senderDeviceId.isNotBlank() &&
                        it.targetDeviceId.isNotBlank()
                }
    }
}
