/*
 * Declares a suspending remote call that returns one page of media search results.
 */
package video.pose.app.ui.media

/** 媒体搜索远端接口。 */
interface MediaSearchRemote {
    /**
     * Callers must invoke this from a coroutine or another suspend function.
     */
    suspend fun search(request: MediaSearchRequest): MediaSearchFetch<MediaSearchPage>
}
