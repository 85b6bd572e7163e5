/*
 * Holds one owner's immutable set of hidden album item keys and splits item lists into visible and
 * hidden parts by it. Each change returns a new instance, or the same one when nothing changes,
 * and the none and of factories plus the owner check in hide keep only that owner's keys in the
 * set.
 */
package video.pose.core.album

class AlbumHidden private constructor(
    val owner: String,
    val keys: Set<AlbumItemKey>,
) {

    fun isHidden(key: AlbumItemKey): Boolean = key in keys

    /**
     * A stored key counts only while hideAllowed holds, so such an item reappears in visible once
     * hiding is disallowed.
     */
    fun hides(item: AlbumListItem): Boolean = item.key in keys && item.hideAllowed

    fun hide(item: AlbumListItem): AlbumHidden = when {
        // Another owner's item, or an item hiding is not allowed for, is left as-is.
        item.key.owner != owner || !item.hideAllowed -> this
        // An already-hidden key returns this unchanged.
        item.key in keys -> this
        else -> AlbumHidden(owner, keys + item.key)
    }

    fun unhide(key: AlbumItemKey): AlbumHidden =
        if (key in keys) AlbumHidden(owner, keys - key) else this

    fun <T : AlbumListItem> visible(items: List<T>): List<T> =
        items.filterNot(::hides)

    fun <T : AlbumListItem> hidden(items: List<T>): List<T> =
        items.filter(::hides)

    override fun equals(other: Any?): Boolean =
        other is AlbumHidden && owner == other.owner && keys == other.keys

    override fun hashCode(): Int =
        31 * owner.hashCode() + keys.hashCode()

    override fun toString(): String = "AlbumHidden(${keys.size})"

    companion object {

        fun none(owner: String): AlbumHidden = AlbumHidden(owner, emptySet())

        /**
         * Rehydrate from the persisted keys. Keys of another owner are
         * dropped.
         */
        fun of(owner: String, stored: Collection<AlbumItemKey>): AlbumHidden =
            AlbumHidden(owner, stored.filter { it.owner == owner }.toSet())
    }
}
