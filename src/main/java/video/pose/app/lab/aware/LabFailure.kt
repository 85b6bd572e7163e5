package video.pose.app.lab.aware

/** A structured failure with a machine-readable reason. */
class LabFailure(val reason: String, val detail: String? = null) : Exception(
  if (detail != null) "$reason: $detail" else reason,
)
