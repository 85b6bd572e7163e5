package video.pose.app.support

/** The note the surface explains a press with. */
enum class DictationNotice {
    /** The microphone permission was denied. */
    PERMISSION,

    /** 429 from the backend. */
    TOO_MANY,

    /** 413 from the backend: the clip was too long. */
    TOO_LONG,

    /** Nothing was heard: no clip, or a blank transcript. */
    UNHEARD,

    /** Recording or transcription failed. */
    FAILED,
}
