package video.pose.app.speech

/** Fetches the translation of one voiceover in the given language. */
interface VoiceoverTranslationsRemote {
    /**
     * The controller stops all requests after Off and ignores Transient.
     */
    suspend fun query(source: SpeechSource.Voiceover, lang: String): TalkTranslationsFetch
}
