package video.pose.app.ui.people

import video.pose.app.chat.ChannelInvite
import video.pose.app.chat.ChannelLinkState
import video.pose.app.chat.GroupInviteAnswer
import video.pose.app.ui.talk.TalkModel

/** An invite QR belongs to one group and exactly one source. A same-group standard-join
 *  candidate may render only after that exact group's link attempt has failed. */
internal fun inviteQr(
    group: String, link: ChannelLinkState?, invite: ChannelInvite?,
): String? {
    // A link state for a different group counts as absent.
    val ready = link?.takeIf { it.group == group }
    ready?.url?.let { return it }
    // Nothing renders while this group's link is pending. The join token is used only after that
    // attempt failed.
    if (ready?.failed != true) return null
    return invite
        ?.takeIf { it.group == group }
        ?.token?.let { joinQrPayload(invite.group, it, invite.name) }
}

/** The view model's invite answer as the invite sheet takes it, named as the channel is listed. */
internal fun channelInvite(answer: GroupInviteAnswer.Value?, model: TalkModel): ChannelInvite? =
    answer?.let { a -> ChannelInvite(a.group, a.code, a.token, model.groups.firstOrNull { it.id == a.group }?.name.orEmpty()) }
