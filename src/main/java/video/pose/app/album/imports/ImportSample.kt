package video.pose.app.album.imports

/**
 * Один сэмпл: PTS, флаг ключевого кадра и сырые байты.
 */
class ImportSample(val ptsUs: Long, val sync: Boolean, val bytes: ByteArray)
