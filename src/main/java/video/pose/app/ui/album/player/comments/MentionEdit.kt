package video.pose.app.ui.album.player.comments

/**
 * The `@`-mention being typed at [caret]: an `@` at the start or after a space, followed up to the
 * caret by no space. Null when the caret is not in one.
 */
internal fun mentionQuery(text: String, caret: Int): MentionQuery? {
    val end = caret.coerceIn(0, text.length)
    val at = text.lastIndexOf('@', end - 1)
    if (at < 0 || (at > 0 && !text[at - 1].isWhitespace())) return null
    val query = text.substring(at + 1, end)
    return if (query.any { it.isWhitespace() }) null else MentionQuery(query, at)
}

/** The [members] whose name holds [query], ignoring case. */
internal fun <T> mentionMatches(members: List<T>, query: String, name: (T) -> String): List<T> =
    members.filter { name(it).contains(query, ignoreCase = true) }

/** [text] with the query from [start] to [caret] replaced by `@name `, and the cursor after it. */
internal fun insertMention(text: String, start: Int, caret: Int, name: String): MentionApplied {
    val inserted = "@$name "
    return MentionApplied(text.substring(0, start) + inserted + text.substring(caret), start + inserted.length)
}
