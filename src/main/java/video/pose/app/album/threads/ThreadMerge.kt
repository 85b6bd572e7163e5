package video.pose.app.album.threads

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/** The thread namespace of a device signed in to an account. */
fun threadNamespace(deviceId: String, accountId: String): String = "${deviceId.length}:$deviceId$accountId"

/** How server thread headers and items fold into the stored card and item rows. */
object ThreadMerge {
    /**
     * The card row for [t]; null when the header has no id or the stored card already holds a later
     * activity, so nothing is written.
     */
    fun card(ns: String, t: ThreadHeader, existing: VideoThreadCardRow?): VideoThreadCardRow? {
        val id = t.id ?: return null
        val activity = t.activitySeq ?: existing?.activitySeq ?: 0L
        if (existing != null && activity < existing.activitySeq) return null
        return VideoThreadCardRow(
            ns, id, t.key.riderId, t.key.sessionId, t.key.runId, t.channelId, t.generation, t.firstPublicationSeq,
            activity, t.liveCount, t.recordingCount, t.unreadCount, t.openRef?.kind?.wire, t.openRef?.id,
            t.latestRef?.kind?.wire, t.latestRef?.id, false, t.title,
        )
    }

    /**
     * Whether [item] replaces the held row: a later revision, or the same revision seen at a later
     * seq; a deleted row never comes back.
     */
    fun accepts(held: VideoThreadItemRow?, item: ThreadItem): Boolean = when {
        held == null -> true
        held.deleted && item is ThreadItem.Live -> false
        item.revision != held.revision -> item.revision > held.revision
        else -> item.sourceSeq >= held.sourceSeq
    }

    /** The stored row for [item]; a tombstone keeps what the held row knew and marks it deleted. */
    fun row(ns: String, tid: String, key: VideoKey, item: ThreadItem, held: VideoThreadItemRow?): VideoThreadItemRow {
        val base = held ?: VideoThreadItemRow(
            ns, tid, item.ref.kind.wire, item.ref.id, key.riderId, key.sessionId, key.runId, item.ordinal, null,
            ItemOrigin.LIVE.wire, false, item.revision, item.sourceSeq, Section.TIMED.wire, null, null, null, recordingType = null,
        )
        return when (item) {
            is ThreadItem.Tombstone -> base.copy(ordinal = item.ordinal, deleted = true, revision = item.revision, sourceSeq = item.sourceSeq)
            is ThreadItem.Live -> base.copy(
                ordinal = item.ordinal,
                publicationSeq = item.publicationSeq,
                origin = item.origin.wire,
                deleted = false,
                revision = item.revision,
                sourceSeq = item.sourceSeq,
                section = item.section.wire,
                authorAccount = item.author.accountId,
                replyKind = item.replyTo?.kind?.wire,
                replyId = item.replyTo?.id,
                mentionsJson = buildJsonArray {
                    item.mentions.forEach { m ->
                        add(buildJsonObject {
                            put("deviceId", JsonPrimitive(m.deviceId))
                            put("accountId", m.accountId?.let(::JsonPrimitive) ?: JsonNull)
                        })
                    }
                }.toString(),
                recordingType = item.recordingType?.wire,
                anchorScope = item.anchor.scope.wire,
                cameraId = item.anchor.start?.cameraId.orEmpty(),
                streamId = item.anchor.start?.streamId.orEmpty(),
                sourcePtsUs = item.anchor.start?.sourcePtsUs ?: 0L,
                endCameraId = item.anchor.end?.cameraId,
                endStreamId = item.anchor.end?.streamId,
                endPtsUs = item.anchor.end?.sourcePtsUs,
                authorDevice = item.author.deviceId,
                authorName = item.author.displayName,
                createdAtMs = item.createdAtMs,
                durationMs = when (val body = item.body) {
                    is ItemBody.Voiceover -> body.durationMs
                    is ItemBody.Mark -> body.audio?.durationMs
                    else -> null
                },
            )
        }
    }

    /** The ref a stored row stands for; null for a kind this client does not know. */
    fun refOf(row: VideoThreadItemRow): ThreadRef? = RefKind.of(row.kind)?.let { ThreadRef(it, row.sourceId) }
}
