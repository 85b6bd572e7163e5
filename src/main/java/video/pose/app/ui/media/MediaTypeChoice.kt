package video.pose.app.ui.media

/** The type picker's result: a whole type [Kind] or one concrete [Item]. */
sealed interface MediaTypeChoice {
  /** A whole type, by its [field]. */
  data class Kind(val field: String) : MediaTypeChoice
  /** One concrete [wire] value. */
  data class Item(val wire: String) : MediaTypeChoice
}
