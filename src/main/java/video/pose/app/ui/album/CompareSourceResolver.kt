package video.pose.app.ui.album

/** Превращает [CompareSource] в результат, пригодный для сравнения. */
interface CompareSourceResolver {
    /**
     * The caller passes label separately from the source, for every source kind.
     */
    suspend fun resolve(source: CompareSource, label: String): CompareResolveResult
}
