package video.pose.app.ui.media

/**
 * 検索 1 回分の引数。
 *
 * @param q 全文・意味ベースのクエリ。
 * @param channels 検索対象の Channel。
 * @param public public Channel を sharing:public だけに絞る。
 * @param semantic セマンティック検索の ON/OFF。false は FTS のみ。
 * @param types kind 絞り込み。未指定＝全種。
 * @param people 人物フィルタ。
 * @param fromMs 期間の開始。
 * @param toMs 期間の終了。
 * @param folder フォルダ配下に絞る子孫検索。
 * @param limit 1 ページの件数。
 * @param cursor 前方ページング。null＝先頭。
 * @param favorites お気に入りだけに絞る。
 */
data class MediaSearchRequest(
    val q: String,
    val channels: MediaChannels = MediaChannels.Ids(emptyList()),
    val public: Boolean = true,
    val semantic: Boolean = true,
    val types: List<String> = emptyList(),
    val people: List<String> = emptyList(),
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val folder: MediaFolderRef? = null,
    val limit: Int = 20,
    val cursor: String? = null,
    val favorites: Boolean = false,
)
