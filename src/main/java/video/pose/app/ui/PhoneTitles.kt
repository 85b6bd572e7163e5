package video.pose.app.ui

/** Maps a pairing ID to what we *show* the owner: the phone's published name when
 *  it has one, else its [PhoneNames] noun.
 */
object PhoneTitles {
    /** What the owner reads for [id]. [published] is the name the phone announced;
     *  absent or blank, this falls back to the stable [PhoneNames] noun so every
     *  folder still gets a recognizable label.
     */
    fun title(id: String, published: String?): String =
        published?.trim()?.takeIf { it.isNotEmpty() }
            ?: PhoneNames.of(id)

    /** The name for one party on a call. A non-blank [person] leads; without one
     *  this is exactly [title]: the published name, else the [PhoneNames] noun. */
    fun memberName(id: String, person: String? = null, published: String? = null): String =
        person.nonBlank() ?: title(id, published)

    private fun String?.nonBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /** Give every row whose title is shared by another row a `{title} · {noun}`
     *  disambiguator, where the noun is [PhoneNames.of] of the row's device [id].
     *  Rows with a unique title, or whose title already equals their noun, are
     *  returned unchanged without calling [retitle].
     */
    fun <T> disambiguated(
        rows: List<T>,
        id: (T) -> String,
        title: (T) -> String,
        retitle: (T, String) -> T,
    ): List<T> {
        // Titles are compared as exact strings, so only identical titles count as shared.
        val shared = rows.groupingBy(title).eachCount()
            .filterValues { it > 1 }
            .keys
        return rows.map { row ->
            val t = title(row)
            val pet = PhoneNames.of(id(row))
            // A row already titled with its own noun is left alone rather than becoming "Otter ·
            // Otter". Order and length of rows are kept.
            if (t in shared && t != pet) retitle(row, "$t · $pet") else row
        }
    }
}
