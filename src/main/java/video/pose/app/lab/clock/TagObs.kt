package video.pose.app.lab.clock

/** One tag observation with its timing bounds and optional sequence id. */
class TagObs(val tag: Long, val lowerNs: Long, val submittedNs: Long, val sequenceId: Int?)
