/*
 * Holds the search screen's query, filters, results and loading flags, and works out display
 * values from them on each read instead of storing them.
 */
package video.pose.app.ui.media

/**
 * 検索画面の状態。
 *
 * [hitCount] は各項目の title 以外のマッチ数（最低 1）を足したヒット総数。
 */
internal data class MediaSearchState(
    val query: String = "",
    val filters: MediaFilters = MediaFilters(),
    val names: List<MediaNameHit> = emptyList(),
    val items: List<MediaSearchItem> = emptyList(),
    val phase: MediaPhase = MediaPhase.IDLE,
    val offline: Boolean = false,
    val canMore: Boolean = false,
    val loadingMore: Boolean = false,
    val recents: List<String> = emptyList(),
) {
    /**
     * Example: one item matching only title counts 1, another matching title, body and tags counts
     * 2, so the total is 3.
     */
    val hitCount: Int get() = items.sumOf { it.matches.count { m -> m.field != "title" }.coerceAtLeast(1) }
    val searching: Boolean get() = phase == MediaPhase.LOADING || loadingMore

    /**
     * 何か聞ける状態か。
     * お気に入り単独はクエリが空でも実行できる。
     */
    val askable: Boolean get() = MediaSearchModel.longEnough(query) || (query.isBlank() && filters.favorites)
    /**
     * Needs askable, so a DONE phase with a too-short query, or a blank query without favorites,
     * never reports no result.
     */
    val noResult: Boolean get() = askable && phase == MediaPhase.DONE && items.isEmpty() && names.isEmpty()
}
