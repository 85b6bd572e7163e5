package video.pose.app

// Prefers the user setting and falls back to the app value when it is unset.
internal class SettingOrDefault : suspend (String?, String) -> String {
    /**
     * Only null falls back to the app value; any non-null setting wins.
     */
    override suspend fun invoke(setting: String?, app: String) =
        setting ?: app
}
