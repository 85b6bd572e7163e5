package video.pose.app.ui.people

/** A phone that camera access can be given to, by [id], under the [name] shown for it. */
data class AccessChoice(val id: String, val name: String)
