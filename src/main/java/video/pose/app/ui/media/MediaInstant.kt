package video.pose.app.ui.media

/**
 * Whether a folder's level counts as resolved: [refs] must be known, and either
 * they are empty with nothing still loading, or some member is already cached.
 */
fun folderLevelResolved(refs: Set<String>?, loading: Boolean, anyMemberCached: Boolean): Boolean =
    refs != null && (refs.isEmpty() && !loading || anyMemberCached)
