package video.pose.app.ui.album

/** Whether the phone frame tools and trim are admitted. */
internal data class PhoneToolsAdmission(val frame: Boolean, val trim: Boolean)
