package video.pose.app.ui.talk

import android.content.Context

/**
 * 사용자가 마지막으로 선택한 피부색 톤 영속.
 *
 * SharedPreferences 에 저장하며, 읽기와 쓰기 모두 0..5 범위로 제한한다.
 *
 * tone 값:
 *  - 0: 기본 (modifier 미적용)
 *  - 1: U+1F3FB 라이트
 *  - 2: U+1F3FC 라이트-미디엄
 *  - 3: U+1F3FD 미디엄
 *  - 4: U+1F3FE 미디엄-다크
 *  - 5: U+1F3FF 다크
 */
object TalkEmojiTone {
    /**
     * This shares its preferences file with the recents list; only the key differs.
     */
    private const val FILE = "talk_emoji"
    private const val KEY = "tone"
    const val DEFAULT = 0

    fun read(context: Context): Int {
        // Out-of-range stored values are clamped, e.g. 9 reads as 5 and -1 as 0.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY, DEFAULT).coerceIn(0, 5)
    }

    fun write(context: Context, tone: Int) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY, tone.coerceIn(0, 5)).apply()
    }
}
