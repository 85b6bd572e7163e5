/*
 * Callback passing a string to removePendingPicture on the held receiver.
 */
package video.pose.app.ui.talk

private class RemovePendingPictureAction(
    private val receiver: TalkActions,
) : (String) -> Unit {
    override fun invoke(it: String) {
        receiver.removePendingPicture(it)
    }
}
