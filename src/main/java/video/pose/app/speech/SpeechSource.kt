/*
 * Identifies the owner of a speech item, which is an annotation mark, a chat message or a
 * voiceover, and gives each kind a single key string. Each constructor checks its fields with
 * require, so a built instance has passed every idText check. Chat also needs a generation of at
 * least 1. The companion rebuilds a source from nullable stored fields. A missing field or a
 * failed check gives null there instead of an exception.
 */
package video.pose.app.speech

sealed interface SpeechSource {
    val key: String

    data class Annotation(
        val riderId: String,
        val sessionId: String,
        val runId: String,
        val markId: String,
    ) : SpeechSource {
        init {
            require(
                idText(riderId) &&
                    idText(sessionId) &&
                    idText(runId) &&
                    idText(markId),
            ) { "invalid annotation source" }
        }

        override val key: String get() =
            "annotation\u0000$riderId\u0000$sessionId\u0000$runId\u0000$markId"
    }

    data class Chat(
        val group: String,
        val generation: Long,
        val messageId: String,
    ) : SpeechSource {
        /**
         * A generation of 0 or below fails here, even when both ids pass idText.
         */
        init {
            require(
                idText(group) &&
                    idText(messageId) &&
                    generation >= 1,
            ) { "invalid chat source" }
        }

        override val key: String get() =
            "chat\u0000$group\u0000$generation\u0000$messageId"
    }

    data class Voiceover(
        val riderId: String,
        val sessionId: String,
        val runId: String,
        val voiceoverId: String,
    ) : SpeechSource {
        init {
            require(
                idText(riderId) &&
                    idText(sessionId) &&
                    idText(runId) &&
                    idText(voiceoverId),
            ) { "invalid voiceover source" }
        }

        override val key: String get() =
            "voiceover\u0000$riderId\u0000$sessionId\u0000$runId\u0000$voiceoverId"
    }

    companion object {
        /** Rebuilds a source from its stored fields; null for an unknown kind or missing/invalid fields. */
        fun of(
            kind: String?,
            group: String?,
            generation: Long?,
            messageId: String?,
            riderId: String?,
            sessionId: String?,
            runId: String?,
            voiceoverId: String?,
            markId: String? = null,
        ): SpeechSource? = runCatching {
            // A null field makes !! throw, and a rejected field makes require throw. runCatching
            // turns either into null, and an unrecognised kind also gives null. Fields that the
            // chosen kind doesn't use are ignored.
            when (kind) {
                "annotation" -> Annotation(
                    riderId!!,
                    sessionId!!,
                    runId!!,
                    markId!!,
                )
                "voiceover" -> Voiceover(
                    riderId!!,
                    sessionId!!,
                    runId!!,
                    voiceoverId!!,
                )
                "chat" -> Chat(
                    group!!,
                    generation!!,
                    messageId!!,
                )
                else -> null
            }
        }.getOrNull()
    }
}
