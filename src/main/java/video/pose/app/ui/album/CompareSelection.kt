package video.pose.app.ui.album

/**
 * 有序多选：按加入顺序保存，最多 max 个，至少 2 个才可比较。
 */
class CompareSelection(private val max: Int = 4) {
    private val chosen = ArrayList<CompareSource>()

    val size: Int get() = chosen.size
    val ready: Boolean get() = chosen.size >= 2
    fun sources(): List<CompareSource> = chosen.toList()
    /**
     * Matched by key, so separate objects with equal identity count as one.
     */
    fun contains(source: CompareSource): Boolean = chosen.any { key(it) == key(source) }

    fun add(source: CompareSource): Boolean {
        // A full or duplicate add returns false and leaves the order unchanged.
        if (chosen.size >= max || contains(source)) return false
        chosen.add(source)
        return true
    }

    /**
     * Returns false when nothing matched.
     */
    fun remove(source: CompareSource): Boolean = chosen.removeAll { key(it) == key(source) }
    fun clear() = chosen.clear()

    /** What a [toggle] makes of the chosen list. */
    sealed interface Outcome {
        data class Success(val value: List<CompareSource>) : Outcome
        data object Full : Outcome
    }

    /**
     * Demo and DemoRef share the demo prefix, so the same id counts as one selection.
     */
    companion object {
        /**
         * The chosen list after a tap on [source]: a picked source leaves it, another joins it at
         * the end while fewer than [max] are picked; a full list is refused ([Outcome.Full]).
         */
        fun toggle(chosen: List<CompareSource>, source: CompareSource, max: Int): Outcome {
            val selection = CompareSelection(max)
            chosen.forEach { selection.add(it) }
            if (selection.remove(source) || selection.add(source)) return Outcome.Success(selection.sources())
            return Outcome.Full
        }

        // 选择去重用的身份键。
        fun key(source: CompareSource): String =
            when (source) {
            is CompareSource.Run ->
                    "run\u0000${source.ref.riderId}\u0000${source.ref.sessionId}" +
                        "\u0000${source.ref.runId}\u0000${source.cameraId}"

            is CompareSource.Demo ->
                    "demo\u0000${source.entry.id}"

            is CompareSource.DemoRef ->
                    "demo\u0000${source.ref.demoId}"

            is CompareSource.Archived ->
                    source.ref.key
            }
    }
}
