package video.pose.app.chat

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * 本进程的 live 会话 id + 单调递增序号。
 */
object ChatLiveSession {
    /** 进程内唯一的会话 id，对象初始化时生成一次。 */
    val id: String = UUID.randomUUID().toString()

    /** 会话序号计数器，从 1 起号。 */
    private val order = AtomicLong()
    /**
     * The first call returns 1, and concurrent callers each get a distinct, increasing value.
     */
    fun nextOrder(): Long = order.incrementAndGet()

    /** 序号计数器当前值。 */
    fun currentOrder(): Long = order.get()
}
