package video.pose.app.speech

/** One batched translations read. [Off] turns translations off; [Transient] leaves the known items as they are. */
sealed interface TalkTranslationsFetch {
    /**
     * An asked id absent from items is removed by the controller.
     */
    data class Items(val items: Map<String, TalkTranslation?>) : TalkTranslationsFetch

    data object Transient : TalkTranslationsFetch

    data object Off : TalkTranslationsFetch
}
