package video.pose.app.album.imports

import video.pose.core.album.ServerDateQuality

/*
** Um arquivo importado usa como captura o instante em que a importação
** começou.
*/
data class ImportTakenAt(
    val takenAtMs: Long,
    val dateSource: ServerDateQuality,
) {
    init {
        // Any other date quality throws IllegalArgumentException at construction.
        require(dateSource == ServerDateQuality.IMPORT_TIME) {
            "an import uses its start time"
        }
    }
}
