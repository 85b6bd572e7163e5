/*
 * Immutable value pairing a ChatEnvelope.Voice with a fromStart flag, compared by value as a data
 * class.
 */
package video.pose.app.chat

data class TalkVoiceStream(
    val voice: ChatEnvelope.Voice,
    val fromStart: Boolean,
)
