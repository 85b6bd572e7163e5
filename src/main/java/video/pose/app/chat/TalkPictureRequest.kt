/*
 * Asks for a picture, from the camera or not, under an id.
 */
package video.pose.app.chat

data class TalkPictureRequest(
    val fromCamera: Boolean,
    val id: Long,
)
