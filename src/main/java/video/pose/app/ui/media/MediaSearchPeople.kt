package video.pose.app.ui.media

import video.pose.app.ui.talk.TalkMember
import video.pose.app.ui.talk.talkMemberName

/** 搜索筛选 picker 的成员选项：按 `device` 去重，按名字（忽略大小写）排序。 */
fun mediaPeople(members: List<TalkMember>): List<MediaOption> =
    members.distinctBy { it.device }
        .map { MediaOption(it.device, talkMemberName(it)) }
        .sortedBy { it.name.lowercase() }
