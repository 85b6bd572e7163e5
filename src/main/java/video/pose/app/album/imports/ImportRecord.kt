package video.pose.app.album.imports

/**
 * Запись импорта: статус, счётчик «проверено N из M» по ассетам и объём в байтах.
 */
data class ImportRecord(
    val status: String,
    val verifiedAssets: Int,
    val totalAssets: Int,
    val bytes: Long,
)
