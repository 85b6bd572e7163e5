package video.pose.app.calls

/**
 * The name a call tile carries. Cap in code points, not UTF-16 units, so
 * an emoji cannot split a surrogate pair.
 */
object CallDisplayName {
    const val MAX = 40

    /** The first non-blank of account, identity and device name, falling back to the guest name. */
    fun pick(account: String?, identity: String?, device: String?, guest: String): String {
        // Whitespace-only names are skipped; the guest name is used as given, then capped.
        val chosen = sequenceOf(account, identity, device)
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotEmpty() } ?: guest
        return cap(chosen)
    }

    fun cap(name: String): String {
        val cps = name.codePointCount(0, name.length)
        if (cps <= MAX) return name
        // Cutting at MAX code points can leave trailing spaces; trimming them may return fewer
        // than MAX.
        return name.substring(0, name.offsetByCodePoints(0, MAX)).trimEnd()
    }
}
