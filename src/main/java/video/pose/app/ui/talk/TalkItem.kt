/*
 * Models every entry a talk list can show under one sealed type: day headers, calls, messages,
 * video thread cards, dividers and pending texts. Day, VideoThread, Divider and Pending put a kind
 * prefix before their id in key, while Call and Message use their ids as they stand.
 */
package video.pose.app.ui.talk

import java.time.LocalDate

import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.calls.CallTimelineEntry

sealed interface TalkItem {
    val key: String

    data class Day(
        val label: String,
        val firstRowId: String,
        val date: LocalDate
    ) : TalkItem {
        /**
         * The key is built from the first row's id, not the date or label, so firstRowId "m42"
         * gives "day:m42".
         */
        override val key: String get() = "day:$firstRowId"
    }

    data class Call(val entry: CallTimelineEntry) : TalkItem {
        override val key: String get() = entry.key
    }

    data class Message(val row: TalkRow) : TalkItem {
        override val key: String get() = row.id
    }

    data class VideoThread(val card: VideoThreadCardModel) : TalkItem {
        override val key: String get() = "vt:${card.threadId}"
    }

    data class Divider(val count: Int, val anchorId: String) : TalkItem {
        override val key: String get() = "divider:$anchorId"
    }

    data class Pending(val pending: TalkPendingText) : TalkItem {
        override val key: String get() = "pending:${pending.id}"
    }
}
