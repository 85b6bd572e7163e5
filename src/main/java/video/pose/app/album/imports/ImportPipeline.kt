package video.pose.app.album.imports

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 导入编排的**合同**——UI 只跟这打交道；测试里用 fake 也过这同一道门。
 *
 * - [reserve] : 占位记录，返回 handle。
 * - [start] : 起一批导入。
 * - [resume] : 从中断点续。
 * - [startNow] : 立即开始；默认实现什么也不做。
 * - [cancel] : 取消一个进行中的导入。
 * - [delete] : 删除一个导入。
 *
 * 状态流：[jobs] 给出当前活跃工作的状态列表。
 */
interface ImportPipeline {

    /**
     * This is a StateFlow, so a new collector gets the current list at once and then every change.
     * Which imports count as active, and when an entry leaves the list, is decided by the
     * implementing class, while observe follows one import.
     */
    val jobs: StateFlow<List<ImportStatus>>

    /**
     * 占位一条导入 record，返回 handle。
     */
    suspend fun reserve(
        requestId: String,
        importId: String,
        source: ImportSource,
        quality: ImportQuality,
        origin: ImportOrigin,
        channel: String? = null,
    ): ImportHandle

    /**
     * 起一轮导入。返回每条的 [ImportHandle] 方便 UI 逐条订阅进度。整批共享一个 [requestId]。
     */
    suspend fun start(
        requestId: String,
        sources: List<ImportSource>,
        quality: ImportQuality,
        origin: ImportOrigin,
        channel: String? = null,
        folder: String? = null,
    ): List<ImportHandle>

    /**
     * 续一条被中断的导入。
     */
    suspend fun resume(importId: String)

    /** 立刻开跑；默认实现不做任何事，由实现类按需覆盖。 */
    suspend fun startNow(importId: String) {}

    /**
     * 重试一条导入。
     */
    suspend fun retry(importId: String)

    /** 取消一个进行中导入。 */
    suspend fun cancel(importId: String): Boolean

    /** 删除一个导入。失败返回 false。 */
    suspend fun delete(importId: String): Boolean

    /** 当前的导入状态快照。 */
    suspend fun status(importId: String): ImportStatus?

    /** 订阅某条导入的状态。 */
    fun observe(importId: String): Flow<ImportStatus?>
}
