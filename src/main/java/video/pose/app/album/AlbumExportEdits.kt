package video.pose.app.album

/** In-app edits carried into export. */
data class AlbumExportEdits(
    val trim: RunTrim? = null,
    val clip: Clip? = null,
) {
    /**
     * The trim is looked up by clip key and is null when no trim is set.
     */
    companion object {
        /** Captures the run trim currently set for [clip]. */
        fun capture(trims: ClipTrims, clip: Clip, cameraId: String): AlbumExportEdits =
            AlbumExportEdits(trims.runTrims.value[clip.key], clip)
    }
}
