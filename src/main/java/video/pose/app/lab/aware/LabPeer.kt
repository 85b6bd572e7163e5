package video.pose.app.lab.aware

// A discovered peer: [token] is the radio's own handle for it, [label] a name for the log.
class LabPeer(val token: Any, val label: String)
