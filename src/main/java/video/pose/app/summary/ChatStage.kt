/*
 * One chat progress stage; the found count and topic stay null unless supplied.
 */
package video.pose.app.summary

data class ChatStage(
    val kind: ChatStageKind,
    val found: Int? = null,
    val topic: String? = null,
)
