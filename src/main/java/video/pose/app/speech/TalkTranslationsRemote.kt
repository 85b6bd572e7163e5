package video.pose.app.speech

/** The batched translations read behind the controller. */
interface TalkTranslationsRemote {
    /**
     * The controller passes at most 50 ids per call.
     */
    suspend fun query(group: String, lang: String, ids: List<String>): TalkTranslationsFetch
}
