package video.pose.app.chat

/** Whether app output prefers a connected headset or pins the phone speaker. */
enum class TalkRoutePreference {
    HEADSET_IF_CONNECTED,
    PHONE_SPEAKER,
    ;

    companion object {
        /**
         * The name must match exactly. An unknown or empty key falls back to HEADSET_IF_CONNECTED.
         */
        fun of(key: String?): TalkRoutePreference =
            entries.firstOrNull { it.name == key } ?: HEADSET_IF_CONNECTED
    }
}
