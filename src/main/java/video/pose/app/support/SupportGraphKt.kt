@file:JvmName("SupportGraphKt")

package video.pose.app.support

import video.pose.app.ui.AppTheme

/** Maps a theme word to a theme: "system" is AUTO, any other word must
 *  match the key of a theme other than AUTO, else null. */
internal fun assistantTheme(word: String): AppTheme? = when (word) {
    "system" -> AppTheme.AUTO
    else -> AppTheme.entries.firstOrNull { it.key == word && it != AppTheme.AUTO }
}
