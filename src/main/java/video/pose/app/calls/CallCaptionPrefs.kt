package video.pose.app.calls

/**
 * Mode is a plain string; this interface sets no allowed values.
 */
interface CallCaptionPrefs {
    /** Whether captions are on. */
    var on: Boolean

    /** The picked caption mode. */
    var mode: String
}
