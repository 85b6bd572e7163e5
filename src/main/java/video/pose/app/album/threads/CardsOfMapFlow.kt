/*
 * Exposes card lists as a cold flow. Each collect starts its own upstream collection and passes
 * every marks and voiceovers pair through a new CardsOfMapCollector. That collector rebuilds the
 * full card list for the same fixed rows on every emission.
 */
package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover

/** Re-derive the card list when the marks / voiceovers maps change. */
class CardsOfMapFlow(
    private val upstream: Flow<Pair<Map<RunKey, List<RunMark>>, Map<RunKey, List<RunVoiceover>>>>,
    private val comments: RoomVideoComments,
    private val cards: List<VideoThreadCardRow>,
    private val ns: String,
    private val scope: ThreadScope,
) : Flow<List<VideoThreadCardModel>> {
    override suspend fun collect(collector: FlowCollector<List<VideoThreadCardModel>>) {
        upstream.collect(CardsOfMapCollector(collector, comments, cards, ns, scope))
    }
}
