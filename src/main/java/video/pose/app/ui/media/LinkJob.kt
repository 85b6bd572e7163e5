package video.pose.app.ui.media

/**
 * One link-import job as the wire decodes it. Pure data.
 */
data class LinkJob(
    val id: String,
    val channel: String,
    val folder: String?,
    val isPublic: Boolean,
    val url: String,
    val title: String?,
    val uploader: String?,
    val stage: LinkStage,
    val pct: Int,
    val done: Int?,
    val total: Int?,
    val error: String?,
    val etaSec: Int? = null,
    val overall: LinkOverall? = null,
) {
    /** True when the id carries the [LOCAL] prefix. */
    val local: Boolean get() = id.startsWith(LOCAL)

    /** Best available display name: title, else host. */
    val name: String get() = title?.ifBlank { null } ?: LinkImportWire.host(url)

    override fun toString(): String =
        "LinkJob(id=$id, channel=$channel, folder=$folder, isPublic=$isPublic, url=$url, title=$title, " +
            "uploader=$uploader, stage=$stage$pct, done=$done, total=$total, error=$error$etaSec, " +
            "overall=$overall)"

    companion object { const val LOCAL = "local-" }
}
