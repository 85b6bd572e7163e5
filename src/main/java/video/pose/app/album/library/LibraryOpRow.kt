package video.pose.app.album.library

/** 排队的一条本地写。 */
data class LibraryOpRow(
    /** 0 表示尚未排号 */
    val seq: Long = 0,
    val scope: String,
    val opId: String,
    val accountId: String,
    /** [LibraryOp] 的 JSON 序列化 */
    val payloadJson: String,
    val createdAtMs: Long,
    /** 服务端已接受到的 seq */
    val ackUpTo: Long? = null,
)
