/*
 * Uploads one original file to object storage, but only inside a COS write scope, and turns each
 * SDK result into an OriginalPutOutcome. put first runs the local checks in refusal. If they pass,
 * it builds a call through CosPutCalls and queues it on the executor. It then awaits a
 * CompletableDeferred that the worker completes. The pending AtomicReference is shared between the
 * waiting coroutine and the queued task, and cancellation uses it to decide who owns the call.
 */
package video.pose.app.media

import android.content.Context
import com.tencent.cos.xml.common.ClientErrorCode
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withContext
import video.pose.core.cloud.CosOriginalWriteScope
import video.pose.core.cloud.OriginalObjectStore
import video.pose.core.cloud.OriginalPutOutcome
import video.pose.core.cloud.OriginalPutResult
import video.pose.core.cloud.OriginalWriteScope
import video.pose.core.region.UploadHosts

/**
 * 原片单次上传执行器：只在给定的 `CosOriginalWriteScope` 范围内写入，
 * 并把 SDK 结果映射为 [OriginalPutOutcome]。传输在 [executor] 上执行。
 */
class CosOriginalObjectStore(
    private val calls: CosPutCalls,
    private val nowEpochMs: () -> Long,
    private val executor: Executor,
    private val trace: ((CosPutTrace) -> Unit)? = null,
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000 },
    /**
     * 面部分块流程开启时，任何 409 都按 `ALREADY_EXISTS` 处理；
     * 关闭时只有错误码为 `FileAlreadyExists` 的 409 才如此。
     */
    private val faceChunks: Boolean = false,
) : OriginalObjectStore {

    /**
     * 生产构造：[Dispatchers.IO] 经 [asExecutor] 作传输执行线程。
     * [trace] 传则每 PUT（含失败）出一条计时。
     */
    constructor(
        context: Context,
        nowEpochMs: () -> Long = System::currentTimeMillis,
        trace: ((CosPutTrace) -> Unit)? = null,
        faceChunks: Boolean = false,
    ) : this(SdkCosPutCalls(context.applicationContext), nowEpochMs, Dispatchers.IO.asExecutor(), trace, faceChunks = faceChunks)

    // Returns a refusal without touching the network when a local check fails; otherwise suspends
    // until the queued transfer reaches an outcome.
    override suspend fun put(
        objectKey: String,
        bytes: ByteArray,
        sha256Hex: String,
        scope: OriginalWriteScope,
    ): OriginalPutResult {
        refusal(objectKey, bytes, sha256Hex, scope)?.let { return it }
        // The cast cannot fail here, because refusal already rejected every scope that is not a
        // CosOriginalWriteScope.
        val call = calls.create(scope as CosOriginalWriteScope, objectKey, bytes, sha256Hex)
        val pending = AtomicReference<CosPutCall?>(call)
        val outcome = CompletableDeferred<OriginalPutResult>()
        // Taking queuedAt before submission lets the trace split total time into queue wait
        // (sentAt - queuedAt) and transfer time.
        val queuedAt = monotonicMs()
        val byteCount = bytes.size
        executor.execute(QueuedPut(pending, outcome) { executing ->
            val sentAt = monotonicMs()
            // Stays "fatal" when classifying the call throws.
            var word = "fatal"
            try {
                // outcome maps every Exception to a result, so the word stays "fatal" only when an
                // Error escapes.
                outcome(executing).also { result -> word = result.outcome.name }
            } finally {
                // A throwing trace callback is swallowed, so tracing can never change or hide the
                // upload result.
                runCatching {
                    trace?.invoke(CosPutTrace(byteCount, sentAt - queuedAt, monotonicMs() - sentAt, word))
                }
            }
        })
        return try {
            outcome.await()
        } catch (cancelled: CancellationException) {
            // Clearing pending decides ownership: a non-null value means this coroutine took the
            // call before any worker, so it can rethrow at once.
            if (pending.getAndSet(null) != null) throw cancelled
            // The worker has already taken the call: cancel it, then wait for its
            // terminal outcome before rethrowing the cancellation.
            try {
                call.cancel()
            } catch (_: Exception) {
            }
            // The wait runs in NonCancellable, so the already cancelled coroutine can still
            // observe the worker finishing. Only an Error from that wait is surfaced; any other
            // failure gives way to the cancellation.
            val failure = withContext(NonCancellable) { runCatching { outcome.await() }.exceptionOrNull() }
            if (failure is Error) throw failure
            throw cancelled
        }
    }

    // Checks run in order and the first failure wins, so an empty body with an expired scope
    // reports "empty_body". The scope type comes first, which lets the later checks read host,
    // location and expiry. An expiry equal to now already counts as expired.
    private fun refusal(objectKey: String, bytes: ByteArray, sha256Hex: String, scope: OriginalWriteScope): OriginalPutResult? = when {
        scope !is CosOriginalWriteScope ->
            OriginalPutResult(OriginalPutOutcome.REFUSED, "scope_type")
        !scope.covers(objectKey) ->
            OriginalPutResult(OriginalPutOutcome.REFUSED, "key_outside_scope")
        !UploadHosts.allowed(scope.host, scope.location) ->
            OriginalPutResult(OriginalPutOutcome.AUTH_REFUSED, "host_not_allowed")
        bytes.isEmpty() ->
            OriginalPutResult(OriginalPutOutcome.REFUSED, "empty_body")
        !SHA256.matches(sha256Hex) ->
            OriginalPutResult(OriginalPutOutcome.REFUSED, "sha256_format")
        scope.expiresAtEpochMs <= nowEpochMs() ->
            OriginalPutResult(OriginalPutOutcome.AUTH_REFUSED, "scope_expired")
        else -> null
    }

    private fun outcome(call: CosPutCall): OriginalPutResult =
        try {
            val status = call.execute()
            // A non-2xx status returned without an exception has no error code. Such a 409
            // therefore becomes ALREADY_EXISTS only when faceChunks is on.
            if (status in 200..299) OriginalPutResult(OriginalPutOutcome.STORED) else outcomeForStatus(status, null)
        } catch (failure: CosXmlServiceException) {
            outcomeForStatus(failure.statusCode, failure.errorCode)
        } catch (failure: CosXmlClientException) {
            when (failure.errorCode) {
                ClientErrorCode.INVALID_CREDENTIALS.code ->
                    OriginalPutResult(OriginalPutOutcome.AUTH_REFUSED, "client_invalid_credentials")
                ClientErrorCode.USER_CANCELLED.code ->
                    OriginalPutResult(OriginalPutOutcome.RETRYABLE, "client_cancelled")
                ClientErrorCode.INVALID_ARGUMENT.code ->
                    OriginalPutResult(OriginalPutOutcome.REFUSED, "client_invalid_argument")
                else -> OriginalPutResult(OriginalPutOutcome.RETRYABLE, "client_${failure.errorCode}")
            }
        } catch (failure: Exception) {
            // 其它异常：不记录异常内容，只给固定原因。
            OriginalPutResult(OriginalPutOutcome.RETRYABLE, "sdk_error")
        }

    private fun outcomeForStatus(status: Int, errorCode: String?): OriginalPutResult {
        // The safe-call chain binds tighter than the plus, so only a code matching ERROR_CODE is
        // appended. For example, 409 with "FileAlreadyExists" gives "http_409:FileAlreadyExists",
        // while a code containing spaces leaves just "http_409".
        val reason = "http_$status" + errorCode
            ?.takeIf { it.matches(ERROR_CODE) }
            ?.let { ":$it" }.orEmpty()
        return when {
            // Auth statuses are tested first. Anything that matches no branch, such as 404 or 400,
            // falls through to REFUSED.
            status == 401 || status == 403 -> OriginalPutResult(OriginalPutOutcome.AUTH_REFUSED, reason)
            status == 409 && (errorCode == FILE_ALREADY_EXISTS || faceChunks) ->
                OriginalPutResult(OriginalPutOutcome.ALREADY_EXISTS, reason)
            // 408, 429 and every status of 500 or above are treated as transient. A 409 without
            // the matching code or faceChunks is not, and ends as REFUSED.
            status == 408 || status == 429 || status >= 500 ->
                OriginalPutResult(OriginalPutOutcome.RETRYABLE, reason)
            else -> OriginalPutResult(OriginalPutOutcome.REFUSED, reason)
        }
    }

    companion object {
        const val FORBID_OVERWRITE_HEADER = "x-cos-forbid-overwrite"
        const val FILE_ALREADY_EXISTS = "FileAlreadyExists"
        const val SHA256_META_HEADER = "x-cos-meta-sha256"
        /**
         * Only lowercase hex passes, so an uppercase digest is refused as "sha256_format".
         */
        private val SHA256 = Regex("^[0-9a-f]{64}$")
        private val ERROR_CODE = Regex("^[A-Za-z0-9._-]{1,64}$")
    }
}
