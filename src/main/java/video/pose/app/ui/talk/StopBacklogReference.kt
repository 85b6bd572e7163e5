/*
 * Exposes one TalkActions instance's stopBacklog as a no-argument function object.
 */
package video.pose.app.ui.talk

@Suppress("FunctionName")
internal class StopBacklogReference(actions: TalkActions) : () -> Unit by actions::stopBacklog
