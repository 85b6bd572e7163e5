package video.pose.app.ui.home

/** What the action-needed card's "Choose" did.
 *  - [UseLast]: reuse the last choice of phones ([ids], [names]); [offline]
 *    lists phones that are not reachable and [missing] counts phones from the
 *    last choice that could not be included.
 *  - [UseSelf]: this phone is the only camera, identified by [id]. */
sealed interface ChooseAction {
    /**
     * [missing] defaults to 0, meaning every phone from the last choice was included.
     */
    data class UseLast(
        val ids: Set<String>,
        val names: List<String>,
        val offline: List<String>,
        val missing: Int = 0,
    ) : ChooseAction

    /**
     * Holds one id rather than a set, since only this phone records.
     */
    data class UseSelf(val id: String) : ChooseAction
}
