package video.pose.app.album.imports

/**
 * Стадию сейчас выполнить нельзя.
 *
 * @param retryable стоит ли пробовать позже.
 */
class ImportStageLater(val reason: String, val retryable: Boolean = true) : Exception(reason)
