package video.pose.app.ui.album

import video.pose.app.album.Clip

/**
 * フォルダ一覧に出すセル。
 */
data class ReviewFolderCell(
  val id: String,
  val name: String,
  val count: Int?,
  val renaming: Boolean,
  /** 公開フォルダか。 */
  val `public`: Boolean = false,
  /** フォルダの表紙にするクリップ。 */
  val cover: Clip? = null,
  /** システム行か。 */
  val system: Boolean = false,
)
