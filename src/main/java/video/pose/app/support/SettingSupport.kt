package video.pose.app.support

/**
 * Whether a Support setting applies on the connected device, does not, or is
 * not yet known.
 */
enum class SettingSupport { APPLIES, NOT_ON_THIS_DEVICE, UNKNOWN }
