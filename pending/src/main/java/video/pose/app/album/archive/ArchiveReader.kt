package video.pose.app.album.archive

/** Builds an [ArchiveAssetRef] from a "namespace:entryId" ref, or null if it doesn't match. */
internal fun archiveAssetRefOf(mediaRef: String?, expectedNamespace: String): ArchiveAssetRef? {
    val text = mediaRef ?: return null
    val separator = text.indexOf(':')
    // Rejects a missing colon, an empty namespace (":x") or an empty entryId ("a:"). The split is
    // at the first colon.
    if (separator <= 0 || separator == text.lastIndex) return null
    val namespace = text.substring(0, separator)
    if (namespace != expectedNamespace) return null
    val entryId = text.substring(separator + 1)
    if (!ArchiveReader.ENTRY_ID.matches(entryId)) return null
    return ArchiveAssetRef(expectedNamespace, entryId)
}
