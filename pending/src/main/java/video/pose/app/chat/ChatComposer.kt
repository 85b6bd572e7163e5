package video.pose.app.chat

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.chat.files.ChatFileDao
import video.pose.core.crypto.P256KeyPair

class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    private val synth: suspend (String) -> ChatAnswer<TtsClip> =
        defaultSynth(),
    private val key: () -> P256KeyPair,
    private val fileRoot: File? = null,
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = defaultClock(),
    private val liveClock: TalkClock = SystemTalkClock,
    private val ttsDeadlineMs: Long = 2_500,
    private val sendRetryDelayMs: Long = SEND_RETRY_DELAY_MS,
    private val poke: () -> Unit = {},
    val report: (String) -> Unit = {},
    private val reserveSlot: suspend (String) -> Pair<String, Long> = defaultReserveSlot(store),
    private val pendingRead: suspend () -> List<ChatPendingSendRow> = defaultPendingRead(store),
    private val unfurl: (suspend (TalkLinks.LinkRef) -> TalkUnfurl.Found)? = null,
    private val unfurlDeadlineMs: Long = 4_000,
    private val fileDao: ChatFileDao? = null,
    private val scheduleAccountKeys: (String) -> ChatAccounts.Group = defaultScheduleAccountKeys,
    private val scheduleOtherAccount: suspend (String) -> Boolean = defaultScheduleOtherAccount(),
) {
    // Per-group send loop state.
    private class Drain(val group: String) {
        @Volatile
        var fresh = false
        var job: Job? = null
        var stopping = false
    }

    // Supervisor child of the parent's Job: one failing send loop does not cancel the others, and
    // all of them stop when the parent is cancelled. Uncaught errors go to report, by message or
    // else class name.
    private val scope = CoroutineScope(
        SupervisorJob(parent.coroutineContext[Job]) + dispatcher +
            CoroutineExceptionHandler { _, throwable ->
                report(throwable.message ?: throwable.javaClass.simpleName)
            }
    )
    private val started = AtomicBoolean(false)
    private val sendDeadlines = LinkedHashMap<String, Long>()

    private val pendingFlow = MutableStateFlow<List<ChatPendingSendRow>>(emptyList())
    private val drains = ConcurrentHashMap<String, Drain>()
    private val clipPolicy = ConcurrentHashMap<String, Boolean>()

    val pending: StateFlow<List<ChatPendingSendRow>>
        get() = pendingFlow

    fun start() {
        // Only the first call runs recovery; later calls return at once.
        if (!started.compareAndSet(false, true)) return
        scope.launch { recoverPending() }
    }

    suspend fun sendText(
        raw: String?,
        expect: Pair<String, Long>? = null,
        quote: ChatEnvelope.Quote? = null,
    ): String? {
        val text = PendingQuote.clean(raw)
        // Counts code points, so a surrogate pair counts as one; empty text after cleaning is
        // rejected.
        if (text.isEmpty() || text.codePointCount(0, text.length) > MAX_TEXT_CODE_POINTS) return null
        // Kotlin encodes as UTF-8 here, so text within the code-point limit can still fail: 2000
        // three-byte characters make 6000 bytes, over 4096.
        if (text.toByteArray().size > MAX_TEXT_BYTES) return null
        val sel = store.selection() ?: return null
        val gid = sel.groupId ?: return null
        // Rejects when the selection no longer matches expect; nothing is stored.
        if (!bound(gid, sel.generation, expect)) return null
        val row = ChatPendingSendRow(
            id = newMessageId(),
            owner = owner,
            groupId = gid,
            generation = sel.generation,
            text = PendingQuote.wrap(quote, text),
            null,
            createdAt = clock(),
        )
        // Persisted before the drain is scheduled, so the drain finds the row.
        store.putPendingSend(row)
        clipPolicy[row.id] = true
        refreshPending()
        scheduleDrain(gid)
        return row.id
    }

    companion object {
        const val MAX_RUN_TITLE_CHARS = 200
        const val MAX_SEND_ATTEMPTS = 3
        const val MAX_TEXT_BYTES = 4096
        const val MAX_TEXT_CODE_POINTS = 2000
        const val SEND_RETRY_DELAY_MS = 2000L
    }
}
