package video.pose.app.album.threads

/** Merges the envelope's thread header with its stored card (if any) and writes the merged
 *  card back; yields null when the merge produces no card. */
internal fun RoomVideoComments.applyEnvelopeStep(ns: String, envelope: ItemEnvelope): suspend () -> Unit? = {
    val thread = envelope.thread
    ThreadMerge.card(ns, thread, envelope.thread.id?.let { dao.card(ns, it) })?.let { dao.putCard(it) }
}
