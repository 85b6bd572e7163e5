/*
 * Exposes one TalkActions instance's playBacklog as a no-argument function object.
 */
package video.pose.app.ui.talk

@Suppress("FunctionName")
internal class PlayBacklogReference(actions: TalkActions) : () -> Unit by actions::playBacklog
