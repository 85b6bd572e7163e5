package video.pose.app.album

/**
 * Falta de espaço para a cópia da importação.
 */
class ImportCopyNoRoom : Exception()
