package video.pose.app.album.imports

/** Отказ стадии импорта с причиной [reason]. */
class ImportStageRefused(val reason: String) : Exception(reason)
