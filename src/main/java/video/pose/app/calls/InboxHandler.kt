/*
 * Callback object forwarding each CallsState it receives to onInbox.
 */
package video.pose.app.calls

private class InboxHandler(private val controller: CallController) : (CallsState) -> Unit {
    override fun invoke(inbox: CallsState) = controller.onInbox(inbox)
}
