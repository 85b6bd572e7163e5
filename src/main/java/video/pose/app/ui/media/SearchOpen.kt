package video.pose.app.ui.media

import video.pose.app.ui.album.SearchSnippet
import video.pose.app.ui.album.StreamMoment

/** What tapping a search result opens: the stream starting at [at] with its
 * [cameraId], the [pins] that ride along as markers, and the [snippet] it was
 * opened from, if any. */
class SearchOpen(val at: StreamMoment?, val cameraId: String?,
                 val pins: List<StreamMoment>,
                 val snippet: SearchSnippet?)
