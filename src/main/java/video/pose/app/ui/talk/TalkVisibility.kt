package video.pose.app.ui.talk

/**
 * Visibility of a Talk group: whether it is public (null = unknown), its revision, and whether a
 * change is pending.
 */
data class TalkVisibility(
  val group: String,
  val public: Boolean? = null,
  val revision: Long? = null,
  val pending: Boolean = false,
)
