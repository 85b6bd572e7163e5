package video.pose.app.album.library

/** 库同步客户端契约。 */
interface LibraryPort {
    /** 拉库（增量/整量/分页）。 */
    suspend fun pull(scope: String, after: Long): LibraryAnswer<LibraryPage>

    /** 推本地写操作批。 */
    suspend fun push(scope: String, ops: List<LibraryOp>): LibraryAnswer<LibraryOpsAnswer>
}
