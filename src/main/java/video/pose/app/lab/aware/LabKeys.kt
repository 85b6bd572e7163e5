package video.pose.app.lab.aware

/** Derived security material. */
class LabKeys(
  val localId: String,
  val peerId: String,
  val ltk: ByteArray,
  val source: String,
)
