/*
 * Connects tus-java-client's retry loop to the engine: each attempt calls the engine with the
 * shared intent holder, asset id and coroutine context.
 */
package video.pose.core.cloud

import io.tus.java.client.TusExecutor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

internal class TransferExecutor(
    private val ctx: CoroutineContext,
    private val ref: Ref.ObjectRef<UploadIntent>,
    private val engine: TusTransferEngine,
    private val id: String,
) : TusExecutor() {
    override fun makeAttempt(): Unit = engine.makeAttempt(ref, id, ctx)
}
