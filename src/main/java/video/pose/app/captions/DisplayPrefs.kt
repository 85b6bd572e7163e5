package video.pose.app.captions

/**
 * Caption and translation display preferences.
 */
data class DisplayPrefs(
    val translationLang: String?,
    val captions: Boolean,
    val captionMode: String,
    val talkTranslate: Boolean,
    val voiceoverTranslate: Boolean,
    val uiLang: String? = null,
    val speechLang: String? = null,
    val theme: String? = null,
)
