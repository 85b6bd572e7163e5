package video.pose.app.album.imports

/**
 * 封口失败时抛出；[reason] 说明失败原因。
 */
class ImportPackagingException(val reason: String) : Exception(reason)
