package video.pose.app.ui.talk

import android.content.Context

/**
 * 최근 사용한 이모지 영속.
 *
 * `SharedPreferences` 단일 키에 공백으로 구분해 마지막 사용 순으로 저장. 사용자가 같은 이모지를
 * 반복 사용하면 맨 앞으로 이동하고, 새 항목은 맨 앞에 삽입된다. 최대 [LIMIT] 개.
 */
object TalkEmojiRecents {
    private const val FILE = "talk_emoji"
    private const val KEY = "recents"
    const val LIMIT = 24

    fun read(context: Context): List<String> {
        // A missing key reads as an empty string, which gives an empty list.
        val raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        return raw.split(' ').filter { it.isNotEmpty() }.take(LIMIT)
    }

    /**
     * [emoji] 를 맨 앞으로 삽입하고 LIMIT 만큼 자른 리스트를 반환한다. 기존 위치가 있으면
     * 제거한 뒤 맨 앞에 다시 삽입 (마지막 사용 순 보장).
     */
    fun push(context: Context, emoji: String): List<String> {
        val current = read(context)
        // A repeated emoji moves to the front instead of appearing twice. An emoji containing a
        // space would split into pieces on the next read.
        val next = listOf(emoji)
            .plus(current.filter { it != emoji })
            .take(LIMIT)
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, next.joinToString(" ")).apply()
        return next
    }
}
