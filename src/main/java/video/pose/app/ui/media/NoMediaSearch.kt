package video.pose.app.ui.media

/** Default [MediaSearchRemote] when no real one is injected: every search
 * answers with a [MediaSearchFetch.Transient] fetch. */
internal object NoMediaSearch : MediaSearchRemote {
  /**
   * Never yields a page; every search ends as a transient outcome.
   */
  override suspend fun search(req: MediaSearchRequest): MediaSearchFetch<MediaSearchPage> =
    MediaSearchFetch.Transient
}
