/*
 * Carries the id, group and profile of a started talk, with an optional voice.
 */
package video.pose.app.chat

data class TalkStarted(
    val id: String,
    val groupId: String,
    val profile: TalkProfile,
    val voice: ChatEnvelope.Voice? = null,
)
