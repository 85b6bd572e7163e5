package video.pose.app.chat

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonObject
import video.pose.app.chat.files.ChatFileDao
import video.pose.app.chat.files.ChatFileTransferRow
import video.pose.core.crypto.Crypto
import video.pose.core.crypto.P256KeyPair
import video.pose.core.util.toBase64
import video.pose.core.util.toHex

/**
 * The sending half of the chat feature.
 */

// Composes and sends chat messages: withdrawing a message and sending reactions and edits.
// Members used here but declared elsewhere in the class:
//   private suspend fun metaTarget(target: String, group: String, generation: Long): ChatMessageRow?
//   private suspend fun sendMeta(group: String, generation: Long, kind: String, react: JsonObject? = ..., edit: JsonObject? = ..., ...): ChatMeta.Sent
//   private fun newEventId(): String
//   private fun describe(t: Throwable): String
//   private suspend fun signAndInsert(messageId: String, group: String, generation: Long, kind: String, ...): ChatStore.Stored

/**
 * Composes, signs and queues outgoing group events.
 */

/**
 * Clip preparation failures go to report as text and are never thrown to callers.
 */

// Prepares a spoken clip for a pending send, checks it, reserves a blob slot for it,
// and stores the file.
// newBlobId() is declared with the class's other members.

/**
 * PreparedPicture's generated equals compares bytes by array reference, not by content.
 */

class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    private val synth: suspend (String) -> ChatAnswer<TtsClip> =
        { ChatAnswer.Unavailable },
    private val key: () -> P256KeyPair,
    private val fileRoot: File? = null,
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = System::currentTimeMillis,
    private val liveClock: TalkClock = SystemTalkClock,
    private val ttsDeadlineMs: Long = 2_500,
    private val sendRetryDelayMs: Long = SEND_RETRY_DELAY_MS,
    private val poke: () -> Unit = {},
    val report: (String) -> Unit = {},
    private val reserveSlot: suspend (String) -> Pair<String, Long> = ChatComposerReserve(store),
    private val pendingRead: suspend () -> List<ChatPendingSendRow> = ChatComposerPending(store),
    private val unfurl: (suspend (TalkLinks.LinkRef) -> TalkUnfurl.Found)? = null,
    private val unfurlDeadlineMs: Long = 4_000,
    private val fileDao: ChatFileDao? = null,
    private val scheduleAccountKeys: (String) -> ChatAccounts.Group = { ChatAccounts.Group(null, emptyMap()) },
    private val scheduleOtherAccount: suspend (String) -> Boolean = { false },
) {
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
        val text = PendingQuote.clean(raw ?: "")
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
            createdAtMs = clock(),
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

    /**
     * Seals a picture to the selected group and stores it, returning the new
     * message's id, or null when nothing would be sent.
     */
    @Suppress("ReturnCount")
    suspend fun sendPicture(
        picture: PreparedPicture,
        expect: Pair<String, Long>? = null,
    ): String? {
        val bytes = picture.bytes
        // The limit is 1 MiB (1024 × 1024 bytes), checked before any blob is written.
        if (bytes.isEmpty() || bytes.size > 1048576) return null
        val caption = picture.caption
        // Counted in code points, so an emoji written as a surrogate pair counts once.
        if (caption != null && caption.codePointCount(0, caption.length) > 2000) return null
        if (fileRoot == null || key() == null) return null
        val selection = store.selection() ?: return null
        val group = selection.groupId ?: return null
        if (!bound(group, selection.generation, expect)) return null

        val mime = picture.mime
        // Dimensions are passed on only as a pair; a lone one is dropped.
        val width = picture.width?.takeIf { picture.height != null }
        val height = picture.height?.takeIf { picture.width != null }

        // The blob exists from here on, so every later failure must reach the reclaim below.
        val blob = adoptBlob(bytes, mime, width, height, "picture") ?: return null
        val id = newMessageId()
        // A signing failure leaves stored null, so it takes the else branch and the blob is
        // reclaimed.
        val stored =
            runCatching { signAndInsert(id, group, selection.generation, "picture", caption, blob) }
                .onFailure { report("event=chat picture sign failed id=$id ${describe(it)}") }
                .getOrNull()
        return when (stored) {
            // A duplicate counts as sent: the id is returned and poke still runs.
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                report("event=chat picture sent id=$id blob=${blob.id}")
                poke()
                id
            }
            else -> {
                // No stored message references the blob, so reclaim it.
                runCatching { store.discardUnreferencedBlob(blob.id) }
                report("event=chat picture not sent id=$id result=$stored")
                null
            }
        }
    }

    suspend fun sendRun(
        ref: ChatEnvelope.Run,
        caption: String?,
        thumb: PreparedPicture?,
        expect: Pair<String, Long>,
        readable: () -> Boolean,
    ): String? {
        // Normalised before validation, so a null or negative duration is checked and sent as 0,
        // and a title is judged after trimming.
        val wasteful = ref.copy(
            title = ref.title?.trim(),
            durationMs = ref.durationMs?.coerceAtLeast(0) ?: 0L,
        )
        ChatEnvelope.validateRun(wasteful)?.let {
            report("event=chat run refused rule=$it")
            return null
        }
        if (caption != null) {
            // Checked first because encodeToByteArray would replace lone surrogates, making the
            // byte count describe different text.
            if (!ChatEnvelope.isWellFormedUtf16(caption)) {
                report("event=chat run refused rule=caption"); return null
            }
            // Both limits apply: 2000 emoji are 2000 code points (4000 UTF-16 chars) but 8000
            // UTF-8 bytes, so the byte rule refuses them.
            if (caption.codePointCount(0, caption.length) >
                2000
            ) { report("event=chat run refused rule=caption.chars"); return null }
            if (caption.encodeToByteArray().size > 4096) {
                report("event=chat run refused rule=caption.bytes"); return null
            }
        }
        if (thumb != null) {
            if (thumb.bytes.isEmpty() ||
                thumb.bytes.size > 40960L
            ) { report("event=chat run refused rule=thumb.bytes"); return null }
            if (!ChatEnvelope.isValidMime(thumb.mime)) {
                report("event=chat run refused rule=thumb.mime"); return null
            }
            if ((thumb.width == null) != (thumb.height == null)) {
                report("event=chat run refused rule=thumb.dimensions"); return null
            }
            thumb.width?.let {
                if (it !in 1..100000) {
                    report("event=chat run refused rule=thumb.width"); return null
                }
            }
            thumb.height?.let {
                if (it !in 1..100000) {
                    report("event=chat run refused rule=thumb.height"); return null
                }
            }
        }
        // Returns null without a report when no key exists.
        key() ?: return null
        val selection = store.selection() ?: return null
        val group = selection.groupId ?: return null
        // Checked before the blob is adopted, so a refused send leaves no
        // orphaned bytes behind.
        if (!bound(group, selection.generation, expect)) return null
        val blob = thumb?.let {
            adoptBlob(
                it.bytes, it.mime, it.width.takeIf { _ -> it.height != null },
                it.height.takeIf { _ -> it.width != null }, "run thumb",
            )
        }
        val id = newMessageId()
        // A signing exception yields null and falls through to the blob discard below.
        val stored = runCatching {
            signAndInsert(
                id, group, selection.generation, "run", caption,
                blob, wasteful, null, admit = readable,
            )
        }.onFailure {
            report("event=chat run sign failed id=$id ${describe(it)}")
        }.getOrNull()
        // A duplicate counts as sent, so retries still return the id and poke.
        return when (stored) {
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                report("event=chat run sent id=$id blob=${blob?.id}")
                poke()
                id
            }
            else -> {
                // Nothing references this blob any more.
                if (blob != null) {
                    // Discard failures are ignored so the send still reports and returns null.
                    runCatching { store.discardUnreferencedBlob(blob.id) }
                }
                report("event=chat run not sent id=$id result=$stored")
                null
            }
        }
    }

    /**
     * Queues an upload row for [file] and sends its signed file event.
     * Returns the event id, or null when the file is refused or not sent.
     */
    suspend fun sendFile(
        file: ChatEnvelope.FileRef,
        sourceUri: String,
        caption: String? = null,
        expect: Pair<String, Long>?,
    ): String? {
        ChatEnvelope.validateFile(file)?.let {
            report("event=chat file refused rule=$it")
            return null
        }
        // Captions must be well-formed UTF-16 and at most 2000 chars; an empty caption is sent as
        // null.
        if (caption != null &&
            (!ChatEnvelope.isWellFormedUtf16(caption) ||
                caption.length > 2000)
        ) return null
        val files = fileDao ?: return null
        if (key() == null) return null
        val selection = store.selection() ?: return null
        val group = selection.groupId ?: return null
        if (!bound(group, selection.generation, expect)) return null

        val eventId = newEventId()
        // The transfer row is queued before the event is signed.
        files.put(
            ChatFileTransferRow(
                owner, file.id, "up", group, eventId, sourceUri, null,
                ByteArray(0), 0, "queued", null, clock(),
            ),
        )
        // A throw while signing falls through to the cleanup below instead of escaping.
        val stored = runCatching {
            signAndInsert(
                eventId, group, selection.generation, "file",
                caption?.takeIf { it.isNotEmpty() }, null,
                file = file,
            )
        }.onFailure { report("event=chat file sign failed id=$eventId ${describe(it)}") }
            .getOrNull()
        // DUPLICATE counts as sent: the event id is already stored.
        if (stored == ChatStore.Stored.NEW || stored == ChatStore.Stored.DUPLICATE) {
            report("event=chat file sent id=$eventId file=${file.id}")
            poke()
            return eventId
        }
        // An unsigned or refused event leaves no upload behind, so the queued row is dropped; a
        // failure while forgetting is swallowed so null is still returned.
        runCatching { files.forget(owner, file.id) }
        report("event=chat file not sent id=$eventId result=$stored")
        return null
    }

    suspend fun sendWithdraws(
        targets: List<String>,
        group: String,
        generation: Long,
    ): List<String> {
        val withdrawn = mutableListOf<String>()
        // Each target is withdrawn at most once; yield lets other coroutines run between sends.
        for (target in targets.distinct()) {
            if (sendWithdrawOne(target, group, generation)) withdrawn.add(target)
            yield()
        }
        // Poke only when something was withdrawn.
        if (withdrawn.isNotEmpty()) poke()
        return withdrawn
    }

    /**
     * Withdraw one message [target] in [group] at [generation]. The selected channel must match
     * [group] and [generation]; the target must be this identity's own message, or the account
     * must be a member, and it must not already be a withdraw.
     *
     * Returns whether the event was stored as new. A refusal or a sign/store failure is a
     * quiet `false` with a diagnostic naming the id.
     */
    private suspend fun sendWithdrawOne(target: String, group: String, generation: Long): Boolean {
        // Without an identity nothing can be signed, so refuse before reading the store.
        key() ?: return false
        val selection = store.selection() ?: return false
        if (selection.groupId != group || selection.generation != generation) {
            report("event=chat withdraw refused rule=channel")
            return false
        }
        val row = store.message(target)
        val allowed =
            row != null && (row.sender == owner || store.accountMember()) &&
                row.kind != "withdraw" && row.groupId == group && row.generation == generation
        if (!allowed) {
            report("event=chat withdraw refused rule=target id=$target")
            return false
        }
        val eventId = newEventId()
        val stored =
            runCatching {
                signAndInsert(
                    eventId, group, generation, "withdraw", null, null,
                    withdraw = ChatEnvelope.Withdraw(target),
                )
            }
                .onFailure { report("event=chat withdraw sign failed id=$eventId ${describe(it)}") }
                .getOrNull()
        // A null from a caught failure also lands here, so a sign/store error gets both
        // diagnostics. Any result other than NEW, such as an already-stored event, returns false.
        if (stored != ChatStore.Stored.NEW) {
            report("event=chat withdraw not sent id=$eventId result=$stored")
            return false
        }
        report("event=chat withdraw sent id=$eventId target=$target")
        return true
    }

    // ---- Reactions / edit -------------------------------------------------

    /**
     * React to [target] with a display [emoji], or `null` to clear this identity's reaction.
     * An emoji that fails validation, or a target that cannot be resolved, is a quiet refusal.
     */
    suspend fun sendReact(
        target: String,
        emoji: String?,
        group: String,
        generation: Long,
    ): ChatMeta.Sent {
        // Null skips validation because it clears the reaction rather than setting one.
        if (emoji != null && !ChatMeta.validEmoji(emoji)) return ChatMeta.Sent.REFUSED
        val row = metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        val meta = ChatMeta.reactBody(target, row.sender, emoji)
        return sendMeta(group, generation, "react", meta)
    }

    /**
     * Edit [target], a text message this identity sent, to [text]. Blank, too long
     * (over 2000 chars or 4096 UTF-8 bytes) or malformed UTF-16 text is refused.
     */
    suspend fun sendEdit(
        target: String,
        text: String,
        group: String,
        generation: Long,
    ): ChatMeta.Sent {
        // Both limits apply because a character can take up to 4 UTF-8 bytes. For example, 1366
        // three-byte characters pass the 2000-char limit but come to 4098 bytes and are refused.
        if (text.isBlank() || text.length > 2000 ||
            text.toByteArray(Charsets.UTF_8).size > MAX_TEXT_BYTES ||
            !ChatEnvelope.isWellFormedUtf16(text)
        ) {
            return ChatMeta.Sent.REFUSED
        }
        val row = metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        // Only this identity's own text messages can be edited; a member may withdraw others'
        // messages but not edit them.
        if (row.kind != "text" || row.sender != owner) return ChatMeta.Sent.REFUSED
        // Mention ids, or null when the text mentions no one.
        val mentions = ChatEnvelope.mentionIds(text).takeIf { it.isNotEmpty() }
        val meta = ChatMeta.editBody(target, text, mentions)
        // Named so the body fills the edit slot; sendReact passes its body positionally as react.
        return sendMeta(group, generation, "edit", edit = meta)
    }

    /** Only three pins may be held. */
    suspend fun sendPin(target: String, on: Boolean, group: String, generation: Long): ChatMeta.Sent {
        // An unusable target is refused before any pin counting. Unpinning never meets the limit.
        metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        // Count only on pinning a message that is not already pinned. Re-pinning an existing pin must not
        // be refused.
        if (on) {
            val items = store.metaItems(group, generation)
            // Each distinct target is looked up only once. A message that is not found maps to
            // null for reduce.
            val lookup = items.map { it.target }.distinct()
                .associateWith { id -> store.message(id)?.let { ChatMeta.Target(it.sender, it.kind) } }
            val alive = ChatMeta.reduce(items) { id -> lookup[id] }
            if (alive.pins.none { it.target == target } && alive.pins.size >= ChatMeta.MAX_PINS) {
                return ChatMeta.Sent.PIN_LIMIT
            }
        }
        return sendMeta(group, generation, "pin", pin = ChatMeta.pinBody(target, on))
    }

    suspend fun sendSchedule(
        schedule: ChatSchedule.Schedule, expect: Pair<String, Long>? = null,
    ): String? {
        // Trimming comes first so the rule check, the size check and the signed body all see the
        // same text.
        val clean = schedule.copy(
            title = schedule.title.trim(),
            activities = schedule.activities.map { it.copy(name = it.name.trim()) })
        ChatSchedule.problem(clean)?.let {
            report("event=chat schedule refused rule=$it")
            return null
        }
        if (key() == null) return null
        val group = store.selection() ?: return null
        val groupId = group.groupId ?: return null
        if (!bound(groupId, group.generation, expect)) return null
        if (!scheduleFits(groupId, "schedule", ChatSchedule.scheduleBody(clean))) {
            report("event=chat schedule refused rule=size"); return null
        }
        val id = newMessageId()
        val stored = runCatching {
            signAndInsert(
                id, groupId, group.generation, "schedule", null, null,
                schedule = ChatSchedule.scheduleBody(clean)
            )
        }
            .onFailure { t -> report("event=chat schedule sign failed id=${id} ${describe(t)}") }
            .getOrNull()
        // A duplicate insert counts as sent. Any other result, including null from a failed sign,
        // returns null without poking.
        if (stored != ChatStore.Stored.NEW && stored != ChatStore.Stored.DUPLICATE) {
            report("event=chat schedule not sent id=${id} result=$stored"); return null
        }
        report("event=chat schedule sent id=${id}")
        poke()
        return id
    }

    /**
     * Sends a reschedule of the schedule message [target], with title and activity names trimmed.
     * @return the send outcome, or [ChatMeta.Sent.REFUSED] when the reschedule is not allowed.
     */
    suspend fun sendReschedule(
        target: String,
        schedule: ChatSchedule.Schedule,
        cancelled: Boolean,
        group: String,
        generation: Long,
    ): ChatMeta.Sent {
        // Trimming happens before the body is built, so the parse check and the size check both
        // see the trimmed names.
        val body = ChatSchedule.rescheduleBody(
            target = target,
            schedule = schedule.copy(
                title = schedule.title.trim(),
                activities = schedule.activities.map { exercise -> exercise.copy(name = exercise.name.trim()) },
            ),
            cancelled = cancelled,
        )
        // Refuse a body that does not parse back as a reschedule.
        if (ChatSchedule.parseReschedule(body) == null) return ChatMeta.Sent.REFUSED
        val row = metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        if (row.kind != "schedule") return ChatMeta.Sent.REFUSED
        val manager = store.accountMember()
        val other = scheduleOtherAccount(row.id)
        // When scheduleOtherAccount reports true for the row, only the account manager may
        // reschedule; otherwise ChatAccounts.isManager decides from the sender, owner, manager and
        // the group's account keys.
        val isManager = if (other) manager else ChatAccounts.isManager(row.sender, owner, manager, scheduleAccountKeys(group))
        if (!isManager) return ChatMeta.Sent.REFUSED
        // Only a message the server has given a sequence number can be rescheduled.
        if (row.serverSeq == null) return ChatMeta.Sent.REFUSED
        // Only the target id resolves to a Target here, so the reduced state holds reschedules for
        // this message alone.
        val state = ChatMeta.reduce(store.metaItems(group, generation)) { id ->
            if (id == target) ChatMeta.Target(row.sender, row.kind) else null
        }
        val current = state.reschedules[target]
        // Once a reschedule has cancelled the schedule, every later reschedule is refused.
        if (current?.cancelled == true) {
            report("event=chat reschedule refused rule=cancelled id=$target")
            return ChatMeta.Sent.REFUSED
        }
        if (!scheduleFits(group, "reschedule", reschedule = body)) return ChatMeta.Sent.REFUSED
        return sendMeta(group, generation, "reschedule", reschedule = body)
    }

    /** Whether an envelope of this kind, with the largest header values, encodes to at most 8192 bytes. */
    private fun scheduleFits(
        group: String,
        kind: String,
        schedule: JsonObject? = null,
        reschedule: JsonObject? = null,
    ): Boolean = ChatEnvelope.encode(
        ChatEnvelope.Envelope(
            v = 1,
            id = "m_${"0".repeat(16)}",
            group = group,
            from = owner,
            epoch = "00000000",
            seq = 9007199254740991L,
            sentAtMs = 9007199254740991L,
            kind = kind,
            schedule = schedule,
            reschedule = reschedule,
        ),
    ).encodeToByteArray().size <= ChatEnvelope.MAX_ENVELOPE_BYTES

    /** Looks up the message a meta action targets, or null when it is outside the selected channel or cannot be targeted. */
    private suspend fun metaTarget(target: String, group: String, generation: Long): ChatMessageRow? {
        if (!ChatEnvelope.isMessageId(target)) return null
        val selection = store.selection() ?: return null
        if (selection.groupId != group || selection.generation != generation) {
            report("event=chat meta refused rule=channel")
            return null
        }
        val row = store.message(target)
        // Hidden, withdrawn and meta messages can never be targeted.
        if (row == null || row.groupId != group || row.generation != generation || row.hidden || row.kind == "withdraw" || ChatMeta.isMeta(row.kind)) {
            report("event=chat meta refused rule=target id=$target")
            return null
        }
        return row
    }

  /**
   * Signs and stores one meta event (react, edit, pin or reschedule) under a
   * fresh id. Only a newly stored event counts as sent and pokes the sync;
   * anything else, including a signing failure, is reported and refused.
   */
  private suspend fun sendMeta(
    group: String,
    generation: Long,
    kind: String,
    react: JsonObject? = null,
    edit: JsonObject? = null,
    pin: JsonObject? = null,
    reschedule: JsonObject? = null,
  ): ChatMeta.Sent {
    // Only the key's presence is checked here; without one the event is refused before any id is
    // drawn or anything is logged.
    key() ?: return ChatMeta.Sent.REFUSED
    val id = newEventId()
    val outcome =
      runCatching {
        signAndInsert(
          id, group, generation, kind, null, null,
          react = react, edit = edit, pin = pin, reschedule = reschedule,
        )
      }
        .onFailure {
          report(
            "event=chat $kind sign failed id=$id ${describe(it)}"
          )
        }
        .getOrNull()
    // A signing failure leaves outcome null, so it is also logged here with result=null.
    if (outcome != ChatStore.Stored.NEW) {
      report("event=chat $kind not sent id=$id result=$outcome")
      return ChatMeta.Sent.REFUSED
    }
    report("event=chat $kind sent id=$id")
    // Sync is poked only after a newly stored event.
    poke()
    return ChatMeta.Sent.SENT
  }

    /**
     * Send a LINK message with an optional caption.
     *
     * [cover] is the optional thumbnail. It is adopted as a blob only when it is
     * non-empty, at most 40960 bytes and has a valid "image/" MIME type. Width and
     * height are passed on only as a pair. The blob is discarded again when the
     * message was not stored as new or duplicate.
     *
     * Returns the message id, or null when the message was not sent.
     */
    suspend fun sendLink(
        link: ChatEnvelope.Link,
        caption: String?,
        cover: PreparedPicture?,
        expect: Pair<String, Long>,
    ): String? {
        val refused = ChatEnvelope.validateLink(link)
        if (refused != null) {
            report("event=chat link refused rule=$refused")
            return null
        }
        // Both caption limits apply: 2000 emoji are 2000 code points but 8000 UTF-8 bytes, so they
        // fail the 4096-byte limit.
        if (caption != null && (!ChatEnvelope.isWellFormedUtf16(caption) ||
                caption.codePointCount(0, caption.length) > 2000 ||
                caption.encodeToByteArray().size > 4096)
        ) return null
        if (key() == null) return null
        val thread = store.selection() ?: return null
        val groupId = thread.groupId ?: return null
        if (!bound(groupId, thread.generation, expect)) return null

        val newBlob: ChatEnvelope.Blob? =
            cover?.takeIf { it.bytes.isNotEmpty() }
                ?.takeIf {
                    it.bytes.size <= 40960L &&
                        it.mime.startsWith("image/") &&
                        ChatEnvelope.isValidMime(it.mime)
                }
                ?.let {
                    // Width and height survive only as a pair: width 320 with a null height drops
                    // both.
                    val w = it.width?.takeIf { _ -> it.height != null }
                    val h = it.height?.takeIf { _ -> it.width != null }
                    adoptBlob(it.bytes, it.mime, w, h, "link cover")
                }
        val id = newMessageId()
        // An empty caption is sent as no text.
        val body = caption?.ifEmpty { null }
        // Catching the signing failure leaves stored null, so the cover is still discarded below.
        val stored = try {
            signAndInsert(
                id = id,
                groupId = groupId,
                generation = thread.generation,
                kind = "link",
                body = body,
                blob = newBlob,
                link = link,
            )
        } catch (t: Throwable) {
            report("event=chat link sign failed id=$id ${describe(t)}")
            null
        }
        // A duplicate counts as sent and returns the new id.
        if (stored === ChatStore.Stored.NEW || stored === ChatStore.Stored.DUPLICATE) {
            report("event=chat link sent id=$id provider=${link.provider} blob=${newBlob?.id}")
            poke()
            return id
        }
        // The cover was adopted before signing, so it is removed here; runCatching keeps a failed
        // discard from changing the null result.
        newBlob?.let { runCatching { store.discardUnreferencedBlob(it.id) } }
        report("event=chat link not sent id=$id result=$stored")
        return null
    }

    /**
     * Signs and queues a frozen comparison for the context's group. Returns the event id once
     * the store holds it (new or duplicate), or null when the artifact does not decode, the
     * context is stale or owned by someone else, no key is available, or the store refuses it.
     */
    internal suspend fun sendComparison(
        context: TalkComparisonContext,
        payload: FrozenTalkComparison,
    ): String? {
        // Re-decode the frozen artifact from its canonical JSON.
        val frozen = FrozenTalkComparison.decode(payload.canonicalJson) ?: return null
        // A stale context or a different owner fails closed.
        if (!context.current() || context.owner != owner) return null
        // The key is read before reserving, so a missing key returns without consuming a send
        // slot.
        val localKey = key() ?: return null
        // This local shadows the composer's coroutine scope; from here on `scope` is the context's
        // group scope.
        val scope = context.scope
        // Reserve the next epoch/sequence slot for the group.
        val (epoch, seq) = reserveSlot(scope.groupId)
        // The reservation suspends; recheck the context afterwards.
        if (!context.current()) return null
        // The id is minted only after the post-reservation recheck, so a stale context never
        // produces one.
        val eventId = newEventId()
        val envelope = ChatEnvelope.Envelope(
            v = 1,
            id = eventId,
            group = scope.groupId,
            from = owner,
            epoch = epoch,
            seq = seq,
            sentAtMs = clock(),
            kind = "comparison",
            comparison = frozen.payload(),
        )
        val canonical = ChatEnvelope.encode(envelope)
        val sig = ChatEnvelope.signEnvelope(localKey, envelope)
        val senderSpki = toBase64(localKey.publicSpki)
        return when (
            store.insertComparison(
                context,
                canonical,
                sig,
                senderSpki,
            )
        ) {
            // A duplicate counts as stored, so it still pokes and returns this call's id.
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                poke()
                eventId
            }
            else -> null
        }
    }

    /**
     * Whether a pending send may complete: it has not been withdrawn, belongs to this owner,
     * the selected group and generation still match it, and the stored group fence still has a
     * role at the same generation.
     */
    private suspend fun mayComplete(item: ChatPendingSendRow, selected: ChatSyncRow?): Boolean {
        // These checks need no store read, so they refuse before the fence lookup.
        if (
            item.withdrawnAtMs != null ||
            item.owner != owner ||
            selected == null ||
            selected.groupId != item.groupId ||
            selected.generation != item.generation
        ) return false
        // A missing fence refuses; a null role means no role at this generation.
        val fence = store.groupFence(item.groupId) ?: return false
        return fence.role != null && fence.generation == item.generation
    }

    /**
     * Refreshes pending work, then schedules a fresh drain for every group that has a pending
     * send. A failure to read the pending sends schedules nothing.
     */
    fun resume(): Job = scope.launch {
        refreshPending()
        // This runs after refreshPending completes, so it reads the refreshed rows; a read failure
        // becomes an empty list.
        val work = runCatching { store.pendingSends() }.getOrDefault(emptyList())
        // distinct() schedules one drain per group, even when it has several pending sends.
        for (group in work.map { it.groupId }.distinct()) scheduleDrain(group, fresh = true)
    }

    /**
     * Whether the expected group and generation (if any) still match the selected ones. A
     * mismatch is reported and refused.
     */
    private fun bound(group: String, generation: Long, expect: Pair<String, Long>?): Boolean {
        // A null expectation means the send is unbound and always passes.
        val pinned = expect == null || (expect.first == group && expect.second == generation)
        if (!pinned) {
            report(
                "event=chat bound send refused expected=${expect?.first}/${expect?.second} " +
                    "selected=$group/$generation",
            )
        }
        return pinned
    }

    /** Adopts received blob bytes into the local store: reserves space for the bytes,
     *  writes them to a partial file and hands that file to the store. Returns null
     *  when nothing was adopted. */
    private suspend fun adoptBlob(
        bytes: ByteArray,
        mime: String,
        width: Int?,
        height: Int?,
        what: String
    ): ChatEnvelope.Blob? {
        val root = fileRoot ?: return null
        val id = newBlobId()
        val sha = ChatEnvelope.sha256Hex(bytes)
        // A null reservation returns before any file is written, so there is nothing to give back.
        val token = store.reserveFor((bytes.size).toLong(), "photo")
            ?: return null
        val rel = ChatStore.incarnationPath(id, mime)
        val blob = ChatBlobRow(id, owner, mime, rel, bytes.size.toLong(), sha, false, true, clock())
        val partFile = File(root, "$rel.part")
        // Stays false until the store accepts the file; the finally block uses it to decide on
        // cleanup, including after the early returns.
        var adopted = false
        try {
            // Any exception from creating directories or writing is treated as a failed write, not
            // thrown.
            val written = runCatching {
                partFile.parentFile?.mkdirs()
                partFile.writeBytes(bytes)
                true
            }.getOrDefault(false)
            if (!written) {
                report("event=chat $what write failed blob=$id")
                return null
            }
            adopted = runCatching { store.adoptBlobFile(blob, token, partFile) }
                .onFailure { report("event=chat $what adopt failed blob=$id ${describe(it)}") }
                .getOrDefault(false)
            if (!adopted) {
                report("event=chat $what refused blob=$id")
                return null
            }
        } finally {
            // A blob that was not adopted gives back its reservation and its partial
            // file, also when cancellation or an Error ends the attempt early.
            if (!adopted) {
                // Each cleanup step is wrapped on its own, so a failed release still lets the
                // partial file be deleted and never masks the original exception.
                runCatching { store.releaseToken(token) }
                runCatching { partFile.delete() }
            }
        }
        return ChatEnvelope.Blob(id = id, size = bytes.size.toLong(), mime = mime,
            sha256 = sha, width = width, height = height)
    }

    /** Refreshes the pending state, schedules a drain for every stored pending send, waits for
     *  all drains to finish and refreshes the pending state again. */
    suspend fun recoverPending() {
        refreshPending()
        val pending = store.pendingSends()
        pending.forEach { row ->
            clipPolicy.putIfAbsent(row.id, false)
            scheduleDrain(row.groupId, fresh = false)
        }
        awaitIdle()
        refreshPending()
    }

    /** Joins drain jobs until no drain has a job left, including drains started meanwhile. */
    internal suspend fun awaitIdle() {
        // Repeats because drains may be scheduled during the joins; ends only once every drain has
        // a null job.
        do {
            // Snapshot the jobs under the lock, then join outside it, so drains can still be
            // scheduled while waiting.
            val jobs = synchronized(drains) { drains.values.mapNotNull { it.job } }
            jobs.forEach { it.join() }
        } while (synchronized(drains) { drains.values.any { it.job != null } })
    }

    /** Starts a drain job for [group] if none is running; otherwise keeps the running one going. */
    private fun scheduleDrain(group: String, fresh: Boolean = false) {
        synchronized(drains) {
            val drain = drains.computeIfAbsent(group) { Drain(group) }
            if (drain.job == null) {
                // LAZY start lets the job be stored in drain.job before drainLoop can run, all
                // while holding the lock.
                drain.job = scope.launch(start = CoroutineStart.LAZY) { drainLoop(drain, group) }
                drain.job?.start()
            } else {
                if (fresh) drain.fresh = true
                // Done under the lock so the running drain sees it before deciding to stop.
                drain.stopping = false
            }
        }
    }

    /**
     * Per-group drain slot for the outbound path.
     */
    private class Drain(val group: String) {
        var job: Job? = null

        /**
         * Dekker's flag: raised by [drainLoop] under [drains]' monitor once it has read no
         * sendable row for its group. The loop then re-reads the pending store once and
         * unlinks the slot only if no row raced in, the flag is still up and no [fresh]
         * promise arrived; otherwise it lowers the flag and keeps draining.
         */
        var stopping = false

        /**
         * Set when a connect promises to replay pending sends. [drainLoop] consumes the
         * flag and clears its in-memory skip set; a raised flag also keeps the slot from
         * unlinking at its exit check.
         */
        @Volatile var fresh: Boolean = false
    }

    /**
     * Runs until the group has no sendable row, a store read fails, or the job is cancelled; the
     * skip set lives only for this call.
     */
    private suspend fun drainLoop(slot: Drain, group: String) {
        // Rows that did not settle are skipped only for this slot; they stay in the store
        // for a later drain.
        val backoffSkips = HashSet<String>()
        try {
            while (true) {
                // A connect promised a replay: forget this slot's skips, never touching the store.
                if (slot.fresh) {
                    slot.fresh = false
                    backoffSkips.clear()
                }
                val rows =
                    try {
                        pendingRead()
                    } catch (t: Throwable) {
                        if (t is kotlinx.coroutines.CancellationException) throw t
                        // A store-read failure tears this slot down (see the finally below).
                        report("event=chat send read failed group=$group ${describe(t)}")
                        return
                    }
                // Only the first sendable row of this group is taken per pass; rows of other
                // groups are ignored.
                val not = rows.firstOrNull { row -> row.groupId == group && row.id !in backoffSkips }
                if (not == null) {
                    // Exit protocol: raise the flag, re-read the store once, then decide under the
                    // monitor. A row that raced in or a fresh promise keeps the slot draining.
                    synchronized(drains) { slot.stopping = true }
                    val changed =
                        try {
                            pendingRead().any { row ->
                                row.groupId == group && row.id !in backoffSkips
                            }
                        } catch (t: Throwable) {
                            if (t is kotlinx.coroutines.CancellationException) throw t
                            report("event=chat send read failed group=$group ${describe(t)}")
                            // A failed re-read counts as no change, so the slot may still unlink
                            // if the flag is up and no fresh promise arrived.
                            false
                        }
                    val exit =
                        synchronized(drains) {
                            if (!changed && slot.stopping && !slot.fresh) {
                                // The job is cleared under the same monitor as the unlink, so the
                                // slot is never left registered without a running loop or unlinked
                                // with a stale job.
                                slot.job = null
                                drains.remove(group, slot)
                                true
                            } else {
                                slot.stopping = false
                                false
                            }
                        }
                    if (exit) return
                    // Restarting the pass rechecks fresh before the next read.
                    continue
                }
                val settled =
                    try {
                        attemptPending(not.id)
                    } catch (t: Throwable) {
                        if (t is kotlinx.coroutines.CancellationException) throw t
                        report("event=chat send attempt failed id=${not.id} ${describe(t)}")
                        false
                    }
                // A row that did not settle remains stored; skip it only for this slot so other
                // queued rows can still go.
                if (!settled) backoffSkips.add(not.id)
            }
        } finally {
            // Identity-checked unlink: a replacement slot registered for the group stays.
            synchronized(drains) { if (drains.remove(group, slot)) slot.stopping = false }
        }
    }

    /**
     * Tries [completePending] up to three times, then reports the failure and counts the row
     * as settled once the store no longer holds it.
     */
    private suspend fun attemptPending(id: String): Boolean {
        var failure: Throwable? = null
        var attempts = 0
        while (attempts < MAX_SEND_ATTEMPTS) {
            attempts++
            try {
                // The clip policy is removed on the first attempt, so retries send with false: an
                // entry of true that fails once is retried as false.
                return completePending(id, clipPolicy.remove(id) ?: false)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                failure = t
                // No delay follows the last attempt, so three failures wait twice, e.g. 2 × 500 ms
                // = 1 s when sendRetryDelayMs is 500.
                if (attempts < MAX_SEND_ATTEMPTS) delay(sendRetryDelayMs)
            }
        }
        report(
            "event=chat send failed id=$id attempts=$attempts " +
                describe(failure ?: IllegalStateException("unknown"))
        )
        // A row the store no longer holds counts as settled even after three failures; one still
        // held returns false and is skipped by the caller.
        return store.pendingSend(id) == null
    }

    /**
     * Finishes a pending chat send: checks authority and keys, binds any link and clip,
     * signs and inserts the message, then clears the pending row.
     */
    internal suspend fun completePending(id: String, attemptClip: Boolean): Boolean {
        // No pending row means nothing is left to send, so this counts as done.
        val pending = store.pendingSend(id) ?: return true

        // Already stored: only drop the pending row if it really is the same message.
        val existing = store.message(id)
        if (existing != null) {
            // A stored message under this id with a different sender, group or generation keeps
            // the pending row and reports failure.
            if (existing.sender != pending.owner ||
                existing.groupId != pending.groupId ||
                existing.generation != pending.generation
            ) {
                return false
            }
            store.deletePendingSend(id)
            refreshPending()
            return true
        }

        val selection = store.selection()
        if (!mayComplete(pending, selection)) {
            if (attemptClip) {
                // Remembers that a clip was asked for while the send is held.
                clipPolicy[id] = true
            }
            report("event=chat send held id=$id reason=authority")
            return false
        }
        if (key() == null) {
            report("event=chat send keyless id=$id")
            return false
        }

        val (quote, words) = PendingQuote.split(pending.text)
        val ref = TalkLinks.detect(words)
        if (ref != null) {
            val linked = completeLink(pending, ref, attemptClip)
            // A non-null link result settles the send; null falls through to a plain text send.
            if (linked != null) {
                return linked
            }
        }

        // A clip already bound wins; a new one is prepared only when asked.
        val clip = boundClip(pending) ?: if (attemptClip) prepareClip(pending) else null

        val stored = signAndInsert(
            id,
            pending.groupId,
            pending.generation,
            "text",
            words,
            clip,
            pendingId = id,
            quote = quote,
        ) ?: return false

        when (stored) {
            // A duplicate means the message is already stored, so the pending row goes too.
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                store.deletePendingSend(id)
                refreshPending()
            }
            ChatStore.Stored.STALE, ChatStore.Stored.PURGED, ChatStore.Stored.CONFLICT -> {
                report("event=chat send held id=$id result=$stored")
                return false
            }
            // These keep the pending row without a report.
            ChatStore.Stored.UNATTESTED, ChatStore.Stored.OVERQUOTA -> return false
        }

        report("event=chat sent id=$id clip=${clip != null}")
        poke()
        return true
    }

    /**
     * Finishes a pending link send: unfurls the link once when [attempt] is set, picks a cover,
     * then signs and inserts the envelope. Returns null for a malformed link, false when the send
     * is held or must be retried, true when it was sent. The pending row is deleted only after a
     * NEW or DUPLICATE result.
     */
    private suspend fun completeLink(
        pending: ChatPendingSendRow,
        ref: TalkLinks.LinkRef,
        attempt: Boolean,
    ): Boolean? {
        // A timed-out unfurl yields null, so a slow extractor sends the link without metadata
        // instead of failing; no unfurl runs unless attempt is true.
        val found = if (attempt && unfurl != null) withTimeoutOrNull(unfurlDeadlineMs) {
            // Any unfurl failure is treated like no metadata.
            runCatching { unfurl.invoke(ref) }.getOrNull()
        } else null
        val (linkEnv, redetectedBody) = TalkLinks.envelopeParts(ref, found) ?: return null  // malformed never signs
        // an unfurled aspect that disagrees with the link's drops the unfurled cover
        val shotAspectDrift = found?.ref?.aspect != null && found.ref.aspect != linkEnv.aspect
        // the cover: the staged clip's blob when it is a valid image of at most 40960 bytes,
        // else the unfurled cover.
        val bound: ChatEnvelope.Blob? = pending.clipBlobId
            ?.let { store.blob(it) }
            ?.takeIf { it.mime.startsWith("image/") && ChatEnvelope.isValidMime(it.mime)
                    && it.size in 1L..40_960L }
            ?.let { ChatEnvelope.Blob(it.blobId, it.size, it.mime, it.sha256) }
        val cover: ChatEnvelope.Blob? = bound ?: run {
            // no bound clip: adopt the unfurled cover (dimensions only when both are known)
            // and record it as the pending row's clip.
            val c = found?.cover?.takeUnless {
                // A set clip id blocks adoption even when that blob failed the checks above, so a
                // bad staged clip leaves the link without a cover.
                pending.clipBlobId != null || shotAspectDrift
                    || it.bytes.isEmpty() || it.bytes.size > 40_960L
                    || !it.mime.startsWith("image/")
                    || !ChatEnvelope.isValidMime(it.mime)
            }?.let { runCatching { adoptBlob(bytes = it.bytes, mime = it.mime,
                width = it.width?.takeIf { _ -> it.height != null },
                height = it.height?.takeIf { _ -> it.width != null },
                what = "link cover") }.getOrNull() }
            if (c != null) {
                // Recording the adopted blob as the row's clip means a retry after a held send
                // takes the bound-clip path and never adopts a second cover.
                store.setPendingClip(pending.id, c.id)
                c
            } else null
        }
        // an empty caption is sent as no body
        val (quote, _) = PendingQuote.split(pending.text)
        val sent = signAndInsert(id = pending.id, groupId = pending.groupId, generation = pending.generation,
            kind = "link", body = redetectedBody.ifEmpty { null }, blob = cover, link = linkEnv,
            pendingId = pending.id, quote = quote) ?: return false
        // A null from signAndInsert has already returned false, so sent is always one of the store
        // results.
        when (sent) {
            ChatStore.Stored.NEW, ChatStore.Stored.DUPLICATE -> {
                // the envelope is stored; the pending row is done
                store.deletePendingSend(pending.id)
            }
            // held: logged, and the pending row is kept
            ChatStore.Stored.STALE, ChatStore.Stored.PURGED, ChatStore.Stored.CONFLICT -> {
                report("event=chat link held id=${pending.id} result=$sent")
                return false
            }
            // left pending for a later retry
            ChatStore.Stored.UNATTESTED, ChatStore.Stored.OVERQUOTA -> return false
        }
        // Runs after the delete, so the refresh no longer sees this pending row.
        refreshPending()
        // logged without the URL
        report("event=chat link sent id=${pending.id} provider=${linkEnv.provider} " +
            "title=${linkEnv.title != null} cover=${cover != null}")
        // Only a completed send reaches the poke; held and retried sends return earlier.
        poke()
        return true
    }

    // Runs the unsafe clip preparation, reports any failure and returns the blob or null.
    private suspend fun prepareClip(pending: ChatPendingSendRow): ChatEnvelope.Blob? =
        runCatching { prepareClipUnsafe(pending) }.onFailure { e ->
            report("event=chat clip failed id=${pending.id} ${describe(e)}")
        }.getOrNull()

    private suspend fun prepareClipUnsafe(pending: ChatPendingSendRow): ChatEnvelope.Blob? {
        // Speak the quoted words with mention tokens removed.
        val prepared = TalkSpeechText.prepare(
            ChatEnvelope.MENTION_TOKEN.replace(PendingQuote.words(pending.text), "")
        )
        if (prepared.isEmpty) return null
        // Checked before synthesis, so no speech is requested when there is nowhere to store it.
        val root = fileRoot ?: return null
        // A failed or timed-out synthesis yields no clip.
        val synthesized = withTimeoutOrNull(ttsDeadlineMs) {
            runCatching { synth(prepared.spoken) }.getOrNull()
        }
        val answer = (synthesized as? ChatAnswer.Value)?.value ?: return null
        // Validate the clip on the bytes in hand.
        if (answer.mime != "audio/mpeg") return null
        // Clips must hold 1 to 262144 bytes (256 * 1024).
        if (answer.bytes.isEmpty() || answer.bytes.size > 256 * 1024) return null
        // The declared size and hash must match the bytes actually received.
        if (answer.size != answer.bytes.size.toLong() ||
            answer.sha256 != ChatEnvelope.sha256Hex(answer.bytes)
        ) {
            return null
        }
        val blobId = newBlobId()
        // Reserved only after validation, so a rejected clip never holds a slot. A null token
        // means no clip.
        val token = store.reserveFor(answer.bytes.size.toLong(), "clip") ?: return null
        val blob = ChatBlobRow(
            blobId = blobId,
            owner = owner,
            mime = answer.mime,
            path = ChatStore.incarnationPath(blobId, answer.mime),
            size = answer.size,
            sha256 = answer.sha256,
            uploaded = false,
            pinned = true,
            lastUsedMs = clock()
        )
        // The ".part" suffix keeps unfinished bytes off the blob's own path.
        val part = File(root, blob.path + ".part")
        // The pending row records the clip before the file lands; unless the store
        // adopts the file, the reservation is released and the part file deleted.
        var adopted = false
        try {
            store.setPendingClip(pending.id, blobId)
            val written = runCatching {
                part.parentFile?.mkdirs()
                part.writeBytes(answer.bytes)
                true
            }.getOrDefault(false)
            if (!written) return null
            adopted = store.adoptBlobFile(blob, token, part)
            if (!adopted) return null
        } finally {
            // This runs on every early return and on any exception, including cancellation. Until
            // adoptBlobFile returns true, the reservation is released and the part file removed,
            // and runCatching stops a cleanup failure from hiding the first one.
            if (!adopted) {
                runCatching { store.releaseToken(token) }
                runCatching { part.delete() }
            }
        }
        return ChatEnvelope.Blob(
            id = blobId, size = answer.size, mime = answer.mime, sha256 = answer.sha256
        )
    }

  private suspend fun boundClip(pending: ChatPendingSendRow): ChatEnvelope.Blob? {
    val bid = pending.clipBlobId ?: return null
    val blob = store.blob(bid) ?: return null
    // Only MP3 clips from 1 byte up to 262,144 bytes (256 KiB) inclusive are attached. Anything
    // else drops the clip and returns null.
    if (blob.mime != "audio/mpeg" || blob.size <= 0 || blob.size > 262_144L) return null
    return ChatEnvelope.Blob(bid, blob.size, blob.mime, blob.sha256)
  }

  /**
   * Sign an envelope with the owner key and store it as "saved". Returns the stored row, or null
   * when no key is available or the envelope has no canonical form.
   */
  private suspend fun signAndInsert(
    id: String,
    groupId: String,
    generation: Long,
    kind: String,
    body: String?,
    blob: ChatEnvelope.Blob?,
    run: ChatEnvelope.Run? = null,
    link: ChatEnvelope.Link? = null,
    pendingId: String? = null,
    // Precondition handed to the store along with the insert.
    admit: (() -> Boolean)? = null,
    watch: ChatEnvelope.Watch? = null,
    withdraw: ChatEnvelope.Withdraw? = null,
    // Only live sends pick up the deadline recorded when their id was minted.
    live: Boolean = true,
    // Control payloads, signed the same way as the body types above.
    react: JsonObject? = null,
    edit: JsonObject? = null,
    pin: JsonObject? = null,
    schedule: JsonObject? = null,
    reschedule: JsonObject? = null,
    file: ChatEnvelope.FileRef? = null,
    mentions: List<String>? = if (kind == "text") ChatEnvelope.mentionIds(body).takeIf { it.isNotEmpty() } else null,
    quote: ChatEnvelope.Quote? = null,
  ): ChatStore.Stored? {
    // A missing key returns before reserveSlot, so no epoch/seq slot is consumed.
    val k = key() ?: return null
    // The slot is reserved before signing because epoch and seq are part of the signed envelope.
    val (epoch, seq) = reserveSlot(groupId)
    val unsigned = ChatEnvelope.Envelope(
      v = 1, id = id, group = groupId, from = owner, epoch = epoch, seq = seq,
      sentAtMs = clock(), kind = kind, text = body, blob = blob, run = run, watch = watch,
      link = link, withdraw = withdraw, file = file, mentions = mentions, quote = quote,
      react = react, edit = edit, pin = pin, schedule = schedule, reschedule = reschedule,
    )
    val sig = ChatEnvelope.signEnvelope(k, unsigned)
    // The signature is already computed, but nothing is stored when the envelope has no canonical
    // form.
    val json = ChatEnvelope.canonicalUnsigned(ChatEnvelope.encode(unsigned)) ?: return null
    return store.insert(
      ChatStore.Insert(
        id = id, groupId = groupId, sender = owner, epoch = epoch, authorSeq = seq, kind = kind,
        sentAtMs = unsigned.sentAtMs, envelope = json, sig = sig, local = true, state = "saved", live = live,
        // Deadline recorded by newMessageId, looked up for live sends only.
        liveUntilMs = if (live) synchronized(sendDeadlines) { sendDeadlines[id] } else null,
        blobId = blob?.id,
        generation = generation,
        pendingId = pendingId,
        admit = admit,
      ),
    )
  }

  /** Re-read the pending sends from the store into [pendingFlow]. */
  private suspend fun refreshPending() {
    pendingFlow.value = store.pendingSends()
  }

  /**
   * Mint a message id and record its send deadline, keeping at most 256 deadlines by dropping the
   * oldest.
   */
  private fun newMessageId(): String {
    val id = "m_${toHex(Crypto.randomBytes(8))}"
    synchronized(sendDeadlines) {
      // The deadline uses liveClock in milliseconds, e.g. nowMs 1,000,000 gives 1,015,000.
      sendDeadlines[id] = liveClock.nowMs() + 15_000L
      // LinkedHashMap keeps insertion order, so the first key is always the oldest minted id.
      while (sendDeadlines.size > 256) sendDeadlines.remove(sendDeadlines.keys.first())
    }
    return id
  }

  // Same "m_" plus 16 hex format as newMessageId, but no deadline is recorded, so a live lookup
  // finds null.
  private fun newEventId(): String = "m_${toHex(Crypto.randomBytes(8))}"

  private fun newBlobId(): String = "b_${toHex(Crypto.randomBytes(8))}"

  private fun describe(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message ?: "no message"}"

    /** Picture bytes with their MIME type, optional size and optional caption. */
    data class PreparedPicture(
        val bytes: ByteArray,
        val mime: String = "image/jpeg",
        val width: Int? = null,
        val height: Int? = null,
        val caption: String? = null,
    )
}
