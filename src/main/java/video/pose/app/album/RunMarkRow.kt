package video.pose.app.album

/** 一个本机打点的行，含同步元数据。 */
data class RunMarkRow(
    val owner: String,
    val riderId: String,
    val sessionId: String,
    val runId: String,
    val id: String,
    val cameraId: String,
    val streamId: String,
    val sourcePtsUs: Long,
    val text: String,
    val drawing: String?,
    val creator: String,
    val deleted: Boolean,
    val seq: Long,
    val dirty: Boolean,
    val sentAtMs: Long?,
    val retryAtMs: Long,
    val createdAtMs: Long,
    /** 同步失败标记；默认 false。 */
    val failed: Boolean = false,
    /** 服务端文本版本；默认 0。 */
    val textRevision: Long = 0L,
    /** 尚未获得服务端接受的本机文字编辑；null 表示无未决编辑。 */
    val editText: String? = null,
    /** 编辑请求所基于的服务端文字版本。 */
    val editBaseRevision: Long = 0L,
    /** 文字编辑幂等 id。 */
    val editId: String? = null,
    /** 编辑请求未能应用的原因。 */
    val editError: String? = null,
    /** 已入库音频字节数；0 表示无音频。 */
    val audioBytes: Long = 0L,
    /** 已入库音频 SHA-256。 */
    val audioSha256: String = "",
    /** 已入库音频分片数。 */
    val audioParts: Int = 0,
    /** 已入库音频时长（毫秒）。 */
    val audioDurationMs: Long = 0L,
    /** 已入库音频预滚样本数。 */
    val audioPreSkipSamples: Int = 0,
    /** 已入库音频流 stem。 */
    val audioStem: String = "",
    /** 音频状态；默认 NONE。 */
    val audioState: String = "NONE",
    /** 是否已自动追加。 */
    val autoAppended: Boolean = false,
    /** 创建时的文本快照。 */
    val createText: String? = null,
    /** 主体账号快照。 */
    val principalAccount: String? = null,
    /** 原创作者账号。 */
    val creatorAccount: String? = null,
    /** principal 修订号。 */
    val principalVersion: Long = 0L,
    /** 锚点范围；默认 moment。 */
    val anchorScope: String = "moment",
)
