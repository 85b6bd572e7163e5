/*
 * Tracks, for one owner, which channel group is selected for review, whether that selection is
 * archived, and which channel was last walked. The init block starts a collector on the given
 * scope. It feeds `selection` and `selectionArchived` either from the injected `source` combined
 * with `archivedSource`, or from the chat DAO's `selectedChannelFlow`. A walk is recorded in two
 * steps: `walkEnded` keeps a pending channel, and `walkApplied` commits it through `walked`, which
 * also writes to `Memory`. `fallback` is independent of the selection and picks a channel from the
 * owner's account-role groups.
 */
package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import video.pose.app.chat.SelectedChannel
import video.pose.app.interval.PoseV2Database
import video.pose.app.ui.talk.TalkRole

/**
 * 回顾频道的共享状态。
 *
 * 选中 = 哪个频道群。它来自注入的 [source]/[archivedSource]，未注入时来自聊天库的
 * 投影（selectedChannelFlow）。
 *
 * 已走频道经可注入的 [Memory] 软持久化；默认纯内存，进程结束即忘。
 */
class ReviewChannels internal constructor(
    /** 参与方 id——已走频道按它读写。 */
    private val owner: String,
    /** 选中投影与兜底频道的读源。 */
    private val db: PoseV2Database,
    /** 订阅选中来源的协程作用域。 */
    scope: CoroutineScope,
    /** 已走频道的软持久化；默认纯内存。 */
    private val memory: Memory = Memory.inMemory(),
    /** 当前账号频道 id；默认始终 null。 */
    private val accountId: () -> String? = { null },
    /** 选中频道 id 的外部来源；为 null 时改读聊天库投影。 */
    private val source: Flow<String>? = null,
    /** 选中频道是否归档的外部来源；为 null 时视为未归档。 */
    private val archivedSource: Flow<Boolean?>? = null,
) {
    /**
     * 已走频道记忆存储。
     *
     * [read] 在构造时读一次，[write] 在 [walked] 时写；异常均被吞掉。
     */
    interface Memory {
        fun read(owner: String): String?

        fun write(
            owner: String,
            channel: String?,
        )

        companion object {
            fun inMemory(): Memory =
                object : Memory {
                    @Volatile
                    private var value: String? = null

                    // The `owner` argument is ignored, so one in-memory instance holds a single
                    // value shared by every owner that uses it.
                    override fun read(owner: String): String? = value

                    override fun write(
                        owner: String,
                        channel: String?,
                    ) {
                        value = channel
                    }
                }
        }
    }

    /** 最近一次走完的频道，等 [walkApplied] 时才记为已走。 */
    @Volatile
    private var lastEnded: Ended? = null

    /** 当前选中频道是否归档只读；由选中来源更新。 */
    @Volatile
    private var selectionArchived: Boolean = false

    // Stays null until the first emission from the chosen source arrives.
    private val selection = MutableStateFlow<String?>(null)

    /** 选中频道群。 */
    val selected: StateFlow<String?> = selection.asStateFlow()

    @Volatile
    private var walkedChannel: String? = runCatching { memory.read(owner) }.getOrNull()

    init {
        scope.launch {
            try {
                val channel =
                    if (source != null) {
                        // Without `archivedSource`, `flowOf(false)` emits once, and `combine`
                        // pairs every later group with that false. A null archived value also
                        // counts as not archived because of the `== true` check.
                        combine(source, archivedSource ?: flowOf(false)) { group, archived ->
                            SelectedChannel(group, archived == true)
                        }
                    } else {
                        db.chatDao().selectedChannelFlow(owner)
                    }
                channel.distinctUntilChanged().collect {
                    // A null element clears both the archived flag and the selected group.
                    selectionArchived = it?.archived == true
                    selection.value = it?.groupId
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops collection. Any
                // other exception ends collection for good, leaving the last values in place.
                throw e
            } catch (e: Exception) {
                // 来源出错时保留最后的选中值
            }
        }
    }

    /** 当前选中频道的即时快照。 */
    fun selectedNow(): String? = selection.value

    /** 当前选中且可写的频道；选中频道归档时为 null。 */
    fun writableNow(): String? {
        val value = selection.value
        // This reads two separate volatile fields, so the value and the archived flag are not read
        // together as one snapshot.
        return if (selectionArchived) null else value
    }

    /** 已走频道。 */
    val walked: String?
        get() = walkedChannel

    fun walked(channel: String?) {
        // The in-memory channel is updated even when `memory.write` fails.
        walkedChannel = channel
        runCatching { memory.write(owner, channel) }
    }

    fun walkEnded(channel: String?) {
        // Only the latest ended walk is kept. The `Ended` wrapper tells "ended with a null
        // channel" apart from "nothing ended yet".
        lastEnded = Ended(channel)
    }

    fun walkApplied() {
        // `lastEnded` is never cleared, so calling `walkApplied` again writes the same channel
        // again.
        val lastEnded = this.lastEnded
        if (lastEnded != null) {
            walked(lastEnded.channel)
        }
    }

    /**
     * 兜底频道：在本人以账号身份所在的群中，优先取当前账号频道，否则取 id 最小者；
     * 读库失败时按无群处理。
     */
    suspend fun fallback(): String? {
        val rows =
            try {
                db.chatDao().groupFences(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        val own =
            rows
                .filter { it.role != null && TalkRole.of(it.role) == TalkRole.ACCOUNT }
                .map { it.groupId }
        // An exception from `accountId` is treated the same as having no account.
        val account = runCatching { accountId() }.getOrNull()
        if (account != null) {
            account.takeIf { it in own }?.let { return it }
        }
        // Groups are compared as strings. For example, with own = ["b", "a"], account "b" returns
        // "b", while account "c" falls through to "a".
        return own.minOrNull()
    }

    private class Ended(
        val channel: String?,
    )
}
