/*
 * Asks the remote to rename a device and posts MEMBERS_FAILED when it returns false.
 */
package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice

/** Renames a device in the group. */
suspend fun ChatGraph.renameDevice(
    group: String,
    device: String,
    name: String?,
    model: ChatGraph.TalkViewModel,
) {
    if (!remote.renameDevice(group, device, name))
        model.notice(TalkNotice.MEMBERS_FAILED)
    // The poke and refresh also run after a failed rename.
    sync.poke()
    model.scheduleRefresh()
}
