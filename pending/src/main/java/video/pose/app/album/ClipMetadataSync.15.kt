package video.pose.app.album

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import video.pose.app.interval.PoseV2Database

class ClipMetadataSync(
    internal val db: PoseV2Database,
    internal val owner: String,
) {

    // Applies one clip metadata value to the local Room tables:
    // - "hidden" is only decoded.
    // - "favorite", "note" and "action" update the holder's review row; a note
    //   change with a known editor also records or clears its editor.
    // - "mark:*", "trim", "frame:*" and "rotate:*" set or clear marks, run
    //   trims, frames and camera rotations.
    // - "title" and "phone:*" set or clear album names.
    // - "cue:*" outside the cue key goes to SharedCueMetadata; under the cue
    //   key it updates the local cue card, and a local card that differs from
    //   the incoming value first has its metadata source archived.
    // - Other item names are ignored.
    private suspend fun apply(
        item: String,
        key: ClipKey,
        value: JsonElement,
        editor: ClipNoteEditor?,
        editorKnown: Boolean,
    ) {
        when {
            item == "hidden" -> ClipMetadataItems.decodeHidden(value)
            item == "favorite" || item == "note" || item == "action" -> {
                val reviews = db.clipReviewDao()
                val held = reviews.review(owner, key.sessionId, key.runId)
                // Fields other than the changed item come from the held row, or default to false
                // or empty when there is none.
                val favorite = if (item == "favorite") {
                    ClipMetadataItems.decodeFavorite(value)
                } else {
                    held?.favorite ?: false
                }
                val note = if (item == "note") {
                    // A null note clears it to empty, which can remove the whole review below.
                    if (value !is JsonNull) ClipMetadataItems.decodeNote(value) else ""
                } else {
                    held?.note.orEmpty()
                }
                val action = if (item == "action") {
                    if (value !is JsonNull) {
                        ClipMetadataItems.decodeShort(value)
                    } else {
                        ""
                    }
                } else {
                    held?.action.orEmpty()
                }
                // only a note change with a known editor touches the recorded
                // editor; favorite and action changes leave it untouched
                if (item == "note" && editorKnown) {
                    // With a known editor, a missing editor or an empty note deletes the recorded
                    // editor.
                    if (editor != null && note.isNotEmpty()) {
                        reviews.putNoteEditor(
                            ClipNoteEditorRow(owner, key.sessionId, key.runId, editor.deviceId, editor.atMs),
                        )
                    } else {
                        reviews.deleteNoteEditor(owner, key.sessionId, key.runId)
                    }
                }
                // the row for the holder exists as long as anything is set
                if (favorite || note.isNotEmpty() || action.isNotEmpty()) {
                    reviews.putReview(ClipReviewRow(owner, key.sessionId, key.runId, favorite, note, action))
                } else {
                    reviews.deleteReview(owner, key.sessionId, key.runId)
                    // an empty review leaves no editor behind
                    reviews.deleteNoteEditor(owner, key.sessionId, key.runId)
                }
            }
            item.startsWith("mark:") -> {
                // An item whose id cannot be parsed is ignored, and nothing is written.
                val markId = ClipMetadataItems.markId(item) ?: return
                val mark = ClipMetadataItems.decodeMark(markId, value)
                if (mark == null) {
                    db.clipReviewDao().deleteMark(owner, key.sessionId, key.runId, markId)
                } else {
                    db.clipReviewDao().putMark(
                        ClipReviewMarkRow(
                            owner, key.sessionId, key.runId, markId,
                            mark.cameraId, mark.streamId, mark.sourcePtsUs, mark.text,
                        ),
                    )
                }
            }
            item == "trim" -> {
                val trim = ClipMetadataItems.decodeRunTrim(value)
                if (trim == null) {
                    db.clipTrimDao().deleteRunTrim(owner, key.sessionId, key.runId)
                } else {
                    db.clipTrimDao().putRunTrim(RunTrimRow(owner, key.sessionId, key.runId, trim.fromMs, trim.toMs))
                }
            }
            item.startsWith("frame:") -> {
                // A frame item without a parsable camera is ignored.
                val camera = ClipMetadataItems.frameCamera(item) ?: return
                val trims = db.clipTrimDao()
                val held = trims.trim(owner, key.sessionId, key.runId, camera)
                val frame = ClipMetadataItems.decodeFrame(value)
                // A null frame with no held trim does nothing. A new frame on a missing trim
                // starts from a blank one.
                if (frame != null) {
                    (held ?: blankTrim(key, camera))
                        .copy(encodedFrame = frame.encode().toString())
                        .also { trims.putTrim(it) }
                } else if (held != null) {
                    val cleared = held.copy(encodedFrame = null)
                    // Clearing the frame drops the row only when nothing else is set; otherwise
                    // the other trim fields are kept.
                    if (cleared.isBlank()) {
                        trims.deleteTrim(owner, key.sessionId, key.runId, camera)
                    } else {
                        trims.putTrim(cleared)
                    }
                }
            }
            item == "title" -> {
                val runId = AlbumAliases.runId(key)
                val name = if (value is JsonNull) null else ClipMetadataItems.decodeShort(value)
                // The name is removed when the value is null or the guard hides it. The editor may
                // be null here.
                if (name != null && !AutoNameGuard.hidden(name, editor?.deviceId)) {
                    db.albumDao().putName(AlbumNameRow(owner, "run", runId, name))
                } else {
                    db.albumDao().deleteName(owner, "run", runId)
                }
            }
            item.startsWith("rotate:") -> {
                // A rotate item without a parsable camera is ignored.
                val camera = ClipMetadataItems.rotateCamera(item) ?: return
                val rotation = ClipMetadataItems.decodeRotation(value)
                if (rotation == null) {
                    // Rotation rows are keyed by owner and camera only, so one value applies to
                    // that camera across every session and run.
                    db.clipTrimDao().deleteCameraRotation(owner, camera)
                } else {
                    db.clipTrimDao().putCameraRotation(
                        CameraRotationRow(owner, camera, rotation.rotation, rotation.setAtMs),
                    )
                }
            }
            // cues outside the cue key are handled by the shared cue metadata
            item.startsWith("cue:") && key != ClipMetadataItems.CUE_KEY -> {
                SharedCueMetadata.apply(db, owner, key, item, value)
            }
            // This branch only sees the cue key, because the branch above takes every other key
            // first; putting it earlier would send all cues here.
            item.startsWith("cue:") -> {
                // A cue item without a parsable id is ignored.
                val cueId = ClipMetadataItems.cueId(item) ?: return
                val held = db.cueCardDao().card(owner, cueId)
                // No local card means nothing is archived. A card equal to the incoming value is
                // rewritten without being archived.
                if (held != null && ClipMetadataItems.encodeCue(held) != value) {
                    // a local card that differs from the incoming value is
                    // archived as a replaced source before it is overwritten
                    val source = getDao().sync(owner, key.sessionId, key.runId, item)
                        ?: ClipMetadataSyncRow(owner, key.sessionId, key.runId, item, 0L, false, 0L, 0L)
                    // The row's principal account comes first, then the owner's cursor account;
                    // both may be null.
                    val fallback = source.principalAccount
                        ?: getDao().cursor(owner)?.accountId
                    val archive = legacyOwner(fallback)
                    // The source is archived before its row is overwritten with the archive
                    // account, the held card's encoding and the replacement reason.
                    archiveSource(source, archive)
                    getDao().put(
                        source.copy(
                            accountUserId = archive,
                            cueData = ClipMetadataItems.encodeCue(held).toString(),
                            quarantineReason = "personal_source_replaced",
                        ),
                    )
                }
                // A value that decodes to no cue, including an undecodable one, deletes the local
                // card.
                ClipMetadataItems.decodeCue(cueId, value)?.let { cue ->
                    db.cueCardDao().put(
                        CueCardRow(
                            accountUserId = owner,
                            id = cueId,
                            text = cue.text,
                            sessionId = cue.clip?.sessionId,
                            runId = cue.clip?.runId,
                            pinned = cue.pinned,
                            pinnedAtMs = cue.pinnedAtMs ?: 0L,
                            createdAtMs = cue.createdAtMs,
                            cameraId = cue.position?.cameraId,
                            streamId = cue.position?.streamId,
                            sourcePtsUs = cue.position?.sourcePtsUs,
                            doneAtMs = cue.doneAtMs,
                        ),
                    )
                } ?: db.cueCardDao().delete(owner, cueId)
            }
            item.startsWith("phone:") -> {
                // A phone item without a parsable device is ignored.
                val device = ClipMetadataItems.phoneDevice(item) ?: return
                val identity = ClipMetadataItems.decodePhone(value)
                if (identity == null) {
                    db.albumDao().deleteName(owner, "phone", device)
                } else {
                    db.albumDao().putName(
                        AlbumNameRow(owner, "phone", device, identity.name, identity.color, identity.icon),
                    )
                }
            }
        }
    }
}
