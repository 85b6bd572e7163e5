package video.pose.app.calls

import kotlin.math.max
import video.pose.core.i18n.Langs

/**
 * The pure transcript model: the set of a call's lines, no Android, no UI. Every merge
 * rule lives here and nowhere else.
 *
 * The retention bound lives here too: once more than [MAX] lines are held, the oldest
 * by order are dropped.
 */
class TranscriptModel {

    private val byId = linkedMapOf<String, TranscriptEntry>()

    /** Monotonic insertion stamp, folded into each fresh line's order so lines with the
     *  same time stay distinct. Bumped once per fresh line. */
    private var counter = 0L

    /** Replication high-water: the highest server `seq` seen. Reset to 0 by
     *  [newEpoch] and [clear]. */
    var lastSeq = 0L
        private set

    /** All lines, oldest first — the full transcript. */
    fun entries(): List<TranscriptEntry> = byId.values.sortedBy { it.order }

    val size: Int get() = byId.size

    /**
     * A tentative caption update. Returns true when it changed the list (add or revise).
     * The line id is `"uid:sentence"`; `translations` are re-keyed by base language.
     * An empty `culture` keeps the language the line already has.
     */
    fun tentative(
        uid: Long,
        sentence: Long,
        speaker: String,
        at: Long,
        culture: String,
        text: String,
        translations: Map<String, String>,
    ): Boolean {
        val id = "$uid:$sentence"
        val cur = byId[id]
        // A finished line never goes back to tentative.
        if (cur != null && cur.state != EntryState.TENTATIVE) return false
        val tr = translations.mapKeys { Langs.baseOf(it.key) }
        val next = TranscriptEntry(
            id, uid, speaker,
            at = cur?.at ?: at,
            lang = culture.ifEmpty { cur?.lang ?: "" },
            text = text,
            tr = tr,
            state = EntryState.TENTATIVE,
            seq = cur?.seq ?: 0,
            order = cur?.order ?: (at * 1000 + counter++ % 1000),
        )
        // Data class equality: an update identical to the held line reports no change.
        if (next == cur) return false
        put(next)
        return true
    }

    /**
     * Replication pull result, reconciled honoring what's already shown:
     *  - a line already final whose seq is not newer than the one held is skipped;
     *  - a TENTATIVE server version never replaces a line already held;
     *  - unknown lines are added.
     *
     * @param speakerName speaker → name; null keeps the name the line already shows.
     * @return the entries that changed.
     */
    fun merge(entries: List<ServerEntry>, speakerName: (String) -> String?): List<TranscriptEntry> {
        val changed = mutableListOf<TranscriptEntry>()
        for (se in entries) {
            // Advanced before any skip check, so replayed or ignored entries still raise the
            // high-water.
            lastSeq = max(lastSeq, se.seq)
            val state = when (se.state) {
                "corrected" -> EntryState.CORRECTED
                "kept" -> EntryState.KEPT
                else -> EntryState.TENTATIVE
            }
            val cur = byId[se.id]
            // A replayed/duplicate delivery (seq <= the line's own high-water) is dropped.
            if (cur != null && se.seq in 1..cur.seq && cur.state != EntryState.TENTATIVE) continue
            // Never surface a TENTATIVE version of a line already held.
            if (state == EntryState.TENTATIVE && cur != null) continue
            // The uid is the part of the id before ':'; a non-numeric prefix gives 0.
            val uid = se.id.substringBefore(':').toLongOrNull() ?: 0
            val next = TranscriptEntry(
                id = se.id,
                uid = uid,
                speaker = speakerName(se.speaker) ?: cur?.speaker ?: "",
                at = se.at.takeIf { it > 0 } ?: cur?.at ?: 0,
                lang = se.lang.ifEmpty { cur?.lang ?: "" },
                text = se.text,
                tr = se.tr.mapKeys { Langs.baseOf(it.key) },
                state = state,
                seq = se.seq,
                order = cur?.order ?: (counter++ % 1000 + se.at * 1000),
            )
            if (next == cur) continue
            put(next)
            changed += next
        }
        return changed
    }

    /** The current entry for [id], if held. */
    operator fun get(id: String): TranscriptEntry? = byId[id]

    /**
     * An epoch boundary: sequence numbers restart per epoch, so the high-water and each
     * line's local seq are stale — keep the lines but reset replication to 0.
     */
    fun newEpoch() {
        lastSeq = 0
        // Lines keep their order; only seq is zeroed.
        byId.replaceAll { _, e -> e.copy(seq = 0) }
    }

    /** Empty the transcript. */
    fun clear() {
        byId.clear()
        lastSeq = 0
    }

    /** Insert/replace keyed by id; drops the lowest-order lines beyond [MAX]. */
    private fun put(e: TranscriptEntry) {
        byId[e.id] = e
        // Each pass scans all lines for the lowest order; break stops if the map is empty.
        while (byId.size > MAX) byId.remove(byId.values.minByOrNull { it.order }?.id ?: break)
    }

    companion object {
        /** Retention of the full transcript (see the class doc). */
        const val MAX = 4000
    }
}
