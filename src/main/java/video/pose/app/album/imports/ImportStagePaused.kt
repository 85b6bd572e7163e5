package video.pose.app.album.imports

/** Остановка стадии по паузе. */
class ImportStagePaused : Exception()
