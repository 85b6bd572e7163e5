package video.pose.app.ui

import video.pose.app.ui.home.HomeState

/**
 * The map from the captured [HomeState] to the view-ready [RootHomeFacts].
 *
 * Top-level and closed over nothing, so it is not a per-recomposition closure.
 */
internal object RootHomeFactsMap : (HomeState) -> RootHomeFacts {
    /**
     * Delegates to rootHomeFacts and holds no state between calls.
     */
    override operator fun invoke(home: HomeState): RootHomeFacts = rootHomeFacts(home)
}
