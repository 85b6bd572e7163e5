package video.pose.core.album

/**
 * Where a run's files are.
 */
public enum class RecordingPlace {
    RECORDING,

    /**
     * Every file present on the phone.
     */
    ON_THIS_PHONE,

    SOME_REQUIRES_INTERNET,

    /**
     * Available in the cloud and not present locally.
     */
    CLOUD_ONLY,

    /**
     * Neither present locally nor in the cloud.
     */
    NOT_ON_THIS_PHONE,

    // The run has no video.
    NO_VIDEO,
}
