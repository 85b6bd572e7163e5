/*
 * Keeps one timing entry per chunk, keyed "id#idx", in an insertion-ordered map. stage, readGap
 * and putStart create entries on demand and evict the oldest once maxChunks is reached, while
 * stageMs only reads. done removes the entry, stamps put_done and reports one key=value line.
 * Every map and network-cache access holds the instance lock, but net() and report() run outside
 * it. The network kind is cached for the last id queried, so done calls that alternate between ids
 * query again each time.
 */
package video.pose.app.chat

import java.util.LinkedHashMap

/**
 * アップロードチャンク単位の区間トレース: 各段の到達時刻, 読取隙間, PUT試行回数,
 * network種, 結果を完了時に1行で [report] へ出す.
 * 未知のチャンクは no-op, 報告の失敗は握りつぶす(観測の失敗で取得/送信を落とさない).
 * network種は talk ごとに1度だけ問い合わせて使い回す.
 */
internal class TalkChunkTrace(
    private val report: (String) -> Unit,
    private val net: () -> String = { "unknown" },
    private val maxChunks: Int = MAX_CHUNKS,
) {
    private class Entry(
        val stages: LinkedHashMap<String, Long> = LinkedHashMap(),
        var readGapMs: Long = 0,
        var tries: Int = 0,
    )

    private val chunks = LinkedHashMap<String, Entry>()
    private var netTalk: String? = null
    private var netKind = "unknown"

    /** [name] 段(pcm_read/encoded/sealed/stored/put_start/put_done)の到達時刻. 初到達のみ有効. */
    fun stage(
        id: String,
        idx: Int,
        name: String,
        atMs: Long,
    ) {
        // putIfAbsent keeps the first arrival; a repeated stage name for the same chunk is
        // ignored.
        synchronized(this) { entry(id, idx).stages.putIfAbsent(name, atMs) }
    }

    /** [name] 段の到達時刻(未到達/未知のチャンク=null). */
    fun stageMs(
        id: String,
        idx: Int,
        name: String,
    ): Long? =
        synchronized(this) {
            chunks[key(id, idx)]?.stages?.get(name)
        }

    /** 読取隙間の最大を畳む. */
    fun readGap(
        id: String,
        idx: Int,
        gapMs: Long,
    ) = synchronized(this) {
        // Keeps the largest gap: calls with 12, 40 and 7 leave 40.
        with(entry(id, idx)) { if (gapMs > readGapMs) readGapMs = gapMs }
    }

    /** PUT試行を数え, put_start を更新する. */
    fun putStart(
        id: String,
        idx: Int,
        atMs: Long,
    ) = synchronized(this) {
        with(entry(id, idx)) {
            // Every call counts, so one retry gives tries=2, and put_start is overwritten with the
            // latest attempt, unlike stage, which keeps the first time.
            tries++
            stages["put_start"] = atMs
        }
    }

    /**
     * 完了=1行出してエントリを捨てる. 未知のチャンクは no-op.
     */
    fun done(
        id: String,
        idx: Int,
        atMs: Long,
        result: String,
    ) {
        val e =
            synchronized(this) {
                // Removing and stamping in one locked step means a second done for the same chunk
                // finds nothing and returns without reporting.
                chunks.remove(key(id, idx))?.also { it.stages["put_done"] = atMs }
            } ?: return
        val kind =
            synchronized(this) {
                // The cache hits only for the same talk id; any other id yields null and falls
                // through to a fresh query.
                if (netTalk == id) {
                    netKind
                } else {
                    null
                }
            } ?: runCatching { net() }.getOrDefault("unknown").also {
                synchronized(this) {
                    netTalk = id
                    netKind = it
                }
            }
        val sb = StringBuilder()
        sb.append("event=talk_chunk id=").append(id).append(" idx=").append(idx)
        sb.append(" net=").append(kind)
        // ORDER fixes field order and skips unreached stages, e.g. "event=talk_chunk id=a idx=3
        // net=wifi pcm_read_ms=100 put_done_ms=250 rd_gap_ms=0 tries=0 result=ok".
        for (k in ORDER) {
            e.stages[k]?.let { v -> sb.append(' ').append(k).append("_ms=").append(v) }
        }
        sb.append(" rd_gap_ms=").append(e.readGapMs)
        sb.append(" tries=").append(e.tries)
        sb.append(" result=").append(result)
        // A failing report is swallowed; the entry is already gone either way.
        runCatching { report(sb.toString()) }
    }

    /** 無ければ作る. 上限に達していれば最古のエントリを捨てる. */
    private fun entry(
        id: String,
        idx: Int,
    ): Entry {
        val k = key(id, idx)
        var e = chunks[k]
        if (e == null) {
            // With 64 entries held, a 65th new key drops the earliest inserted one, and a later
            // done for that chunk becomes a no-op.
            if (chunks.size >= maxChunks) chunks.remove(chunks.keys.first())
            e = Entry()
            chunks[k] = e
        }
        return e
    }

    private fun key(
        id: String,
        idx: Int,
    ) = "$id#$idx"

    private companion object {
        private val ORDER = listOf("pcm_read", "encoded", "sealed", "stored", "put_start", "put_done")
        const val MAX_CHUNKS = 64
    }
}
