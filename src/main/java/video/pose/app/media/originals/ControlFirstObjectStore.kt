/*
 * Wraps an object store so each upload first awaits the control-yield function, then forwards to
 * the delegate and optionally reports sizes, timings and outcome to a trace callback.
 */
package video.pose.app.media.originals

import video.pose.core.cloud.OriginalObjectStore
import video.pose.core.cloud.OriginalPutResult
import video.pose.core.cloud.OriginalWriteScope

/**
 * 装饰 [OriginalObjectStore]：每次 [put] 先经 [yieldToControl] 让待定的 control 步跑完，再交给 delegate 发送。
 * 若传入 [trace]，每次 put 结束（无论成败）都记一条 [OriginalBodyTrace]：字节数、control 等待时长、
 * put 调用时长与结果名。[monotonicMs] 为区间测量时钟，默认取 System.nanoTime。
 */
class ControlFirstObjectStore(
    private val delegate: OriginalObjectStore,
    private val trace: ((OriginalBodyTrace) -> Unit)? = null,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val yieldToControl: suspend () -> Unit,
) : OriginalObjectStore {

    override suspend fun put(
        objectKey: String,
        bytes: ByteArray,
        sha256Hex: String,
        scope: OriginalWriteScope,
    ): OriginalPutResult {
        val t0 = monotonicMs()
        // Control wait is sending minus t0; with t0 = 100 and sending = 130 the trace reports 30
        // ms.
        yieldToControl()
        val sending = monotonicMs()
        // 失败/取消时 outcome 保持 cancelled_or_failed；trace 的异常被吞掉，不影响上传结果。
        var outcome = "cancelled_or_failed"
        try {
            val result = delegate.put(objectKey, bytes, sha256Hex, scope)
            outcome = result.outcome.name
            return result
        } finally {
            // Runs in finally, so a throwing or cancelled put is still traced; put time is
            // measured here, after the delegate ends.
            runCatching { trace?.invoke(OriginalBodyTrace(bytes.size, sending - t0, monotonicMs() - sending, outcome)) }
        }
    }
}
