package video.pose.app.album.threads

// The kind of target a thread ref points at, with its wire name.
enum class RefKind(val wire: String) {
    MARK("mark"), VOICEOVER("voiceover"), NOTE("note"), CUE("cue");
    /**
     * Matching is exact and case-sensitive; null or unknown names give null.
     */
    companion object { fun of(w: String?): RefKind? = entries.firstOrNull { it.wire == w } }
}
