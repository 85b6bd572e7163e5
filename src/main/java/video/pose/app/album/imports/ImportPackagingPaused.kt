package video.pose.app.album.imports

/**
 * 封口这一步被暂停时抛出。
 */
class ImportPackagingPaused: Exception()
