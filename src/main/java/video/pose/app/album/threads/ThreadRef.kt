package video.pose.app.album.threads

/** Optimistic row, or persisted comment/recording; [key] is `wire:id`. */
data class ThreadRef(val kind: RefKind, val id: String) {
    /**
     * Ids must be 1 to 128 characters; otherwise construction throws.
     */
    init { require(id.isNotEmpty() && id.length <= 128) { "ref.id" } }
    val key: String get() = "${kind.wire}:$id"
}
