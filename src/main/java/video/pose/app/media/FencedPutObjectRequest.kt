/*
 * Wraps a COS put-object upload so it can be cancelled at any stage. cancel sets a flag and
 * cancels any attached HTTP task; setTask throws CosPutCancelledBeforeSend once the flag is set,
 * and the body re-checks the flag just before writing, failing with IOException.
 */
package video.pose.app.media

import com.tencent.cos.xml.model.`object`.PutObjectRequest
import com.tencent.qcloud.core.http.HttpTask
import com.tencent.qcloud.core.http.RequestBodySerializer
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class FencedPutObjectRequest(
    bucket: String,
    objectKey: String,
    bytes: ByteArray
) : PutObjectRequest(bucket, objectKey, bytes) {
    private val lock = Any()
    private var cancelled = false
    private var task: HttpTask<*>? = null

    val isCancelled: Boolean get() = synchronized(lock) { cancelled }

    fun cancel() {
        // The task is read under the lock but cancelled outside it, so the HTTP task's cancel
        // never runs while lock is held.
        val active = synchronized(lock) {
            cancelled = true
            task
        }
        active?.cancel()
    }

    override fun setTask(httpTask: HttpTask<*>?) {
        synchronized(lock) {
            if (cancelled) throw CosPutCancelledBeforeSend()
            task = httpTask
        }
        // A null task is recorded but not passed to the superclass.
        if (httpTask != null) super.setTask(httpTask)
    }

    override fun getRequestBody(): RequestBodySerializer {
        // Wrap the SDK's body so a cancel before the body is written fails the write
        // instead of uploading it.
        val body = super.getRequestBody().body()
        return RequestBodySerializer.wrap(object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()
            override fun contentLength(): Long = body.contentLength()
            override fun writeTo(sink: BufferedSink) {
                if (isCancelled) throw IOException("cancelled before the body was written")
                body.writeTo(sink)
            }
        })
    }
}
