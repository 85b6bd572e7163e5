package video.pose.app.lab.aware

/** The fixed command vocabulary. */
enum class LabCommand(
  val wire: String,
) {
  INVENTORY("inventory"),
  ACQUIRE("acquire"),
  TRANSFER("transfer"),
  RECOVER("recover"),
  TEARDOWN("teardown"),
  STATUS("status"),
  /**
   * The semicolon ends the entries and is required before the property below.
   */
  ;

  /** Commands that need radio availability. */
  val usesRadio get() = this == ACQUIRE || this == TRANSFER || this == RECOVER
}
