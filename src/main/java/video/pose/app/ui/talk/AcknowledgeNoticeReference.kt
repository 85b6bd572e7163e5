/*
 * Exposes one TalkActions instance's acknowledgeNotice as a no-argument function object.
 */
package video.pose.app.ui.talk

@Suppress("FunctionName")
private class AcknowledgeNoticeReference(actions: TalkActions) : () -> Unit by actions::acknowledgeNotice
