package video.pose.app.lab.clock

/** A named leg of a run and the factory that builds its rig against a [ResourceLedger]. */
class ClockLabLeg(val name: String, val rig: (ResourceLedger) -> ClockLabRig)
