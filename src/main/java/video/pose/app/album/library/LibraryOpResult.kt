package video.pose.app.album.library

/** 推送回执里逐条的结果。 */
data class LibraryOpResult(
    /** 对应请求里的 op_id */
    val opId: String,
    /** 接受或拒收 */
    val ok: Boolean,
    /** 拒收时的错误码 */
    val code: String?,
)
