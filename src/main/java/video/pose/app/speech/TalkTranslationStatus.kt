package video.pose.app.speech

/*
 * Status tokens of a translated transcript row.
 */
enum class TalkTranslationStatus {
  /**
   * Declaration order fixes ordinals, so reordering changes ordinal and compareTo results.
   */
  READY,
  PENDING,
  SAME,
  FAILED,
}
