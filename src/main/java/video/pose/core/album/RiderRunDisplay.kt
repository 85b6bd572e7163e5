package video.pose.core.album

/**
 * The rider's per-camera truth as far as the UI may speak it.
 *
 * Each case exists to stop the UI from collapsing distinct meanings into one label.
 */
enum class RiderRunDisplay {
    /** Saved on the rider, not yet seen by a reachable camera. */
    WAITING_FOR_CAMERA,

    /** The camera has accepted but not started for this run. */
    CAMERA_ACCEPTED,

    /** The camera says it is recording right now. */
    RECORDING,

    /** The camera was last seen recording before connectivity was lost. */
    LAST_SEEN_RECORDING,

    /** Stopped, but the outcome has not been confirmed. */
    OUTCOME_UNCONFIRMED,

    /** The replay is being prepared. */
    PREPARING_REPLAY,

    /** Some media is ready while this camera is still uploading. */
    UPLOADING_SOME_READY,

    /** Fully available and playable. */
    READY,

    /** Usable, but shorter than requested. */
    PLAYBACK_SHORTENED,

    /** Only part of the media is available for this camera. */
    PARTIALLY_AVAILABLE,

    /** Usable, but the timing could not be verified. */
    TIMING_NOT_VERIFIED,

    /** The camera is fine, but no safe interval could be served. */
    NO_SAFE_INTERVAL,

    /** This camera is no longer paired; its media is not available from this rider. */
    CAMERA_UNPAIRED,

    /** The media is unavailable. */
    UNAVAILABLE,

    /** Offline; shows what was known when last checked. */
    OFFLINE_LAST_CHECKED,

    /** The run has expired. */
    EXPIRED,

    /** The camera did not record this run. */
    NOT_RECORDED,

    /** Recorded, but not checked yet. */
    RECORDED_NOT_CHECKED,
}
