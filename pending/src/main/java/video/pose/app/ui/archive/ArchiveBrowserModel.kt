package video.pose.app.ui.archive

/**
 * A blank search keeps every row; otherwise rows match by case-insensitive substring.
 */
fun ArchiveBrowserState.visibleClips(): List<ArchiveClipRow> = clips.filter {
    search.isBlank() || it.searchText.contains(search, ignoreCase = true)
}

/**
 * Talk rows match on their text, else transcript, else entry id.
 */
fun ArchiveBrowserState.visibleTalk(): List<ArchiveTalkRow> = talk.filter {
    search.isBlank() || (it.row?.text ?: it.transcriptText ?: it.entryId).contains(search, ignoreCase = true)
}

fun ArchiveBrowserState.visibleDemos(): List<ArchiveDemoRow> = demos.filter {
    search.isBlank() || it.searchText.contains(search, ignoreCase = true)
}

fun ArchiveBrowserState.visibleDrafts(): List<ArchiveDraftRow> = drafts.filter {
    search.isBlank() || "${it.title} ${it.detail.orEmpty()}".contains(search, ignoreCase = true)
}
