package video.pose.core.i18n

/**
 * One supported language.
 *
 *  - [speech]  BCP-47 tag used for speech recognition.
 */
data class Lang(
    val code: String,
    val native: String,
    val english: String,
    val speech: String,
    val android: String,
    val script: String,
)
