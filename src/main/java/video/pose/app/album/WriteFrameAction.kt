/*
 * Writes one clip's frame metadata item, records the edit, and, unless only the angle changed,
 * brings the stored camera rotation in line with the shown frame. The prior frame goes into the
 * shared `before` reference for the caller to read afterwards. A null `stored` clears the frame
 * JSON and drops a row left blank; otherwise the held or a blank row gets the new JSON. The result
 * comes from `trims.journal`.
 */
package video.pose.app.album

import kotlin.jvm.internal.Ref
import video.pose.app.interval.PoseV2Database

internal class WriteFrameAction(
    private val before: Ref.ObjectRef<ClipFrame?>,
    private val trims: RoomClipTrims,
    private val key: TrimKey,
    private val angleOnly: Boolean,
    private val shown: ClipFrame?,
    private val stored: String?,
) {
    suspend operator fun invoke(): Pair<Long, Long> {
        // Read before `change` runs, so it holds the frame from before this write.
        before.element = trims.row(key)?.let(trims::trim)?.frame?.canonical()
        trims.change(key, ClipMetadataItems.frameItem(key.cameraId)) { held ->
            if (stored == null) held?.copy(frameJson = null)?.takeUnless(ClipTrimRow::isBlank)
            else (held ?: trims.blank(key)).copy(frameJson = stored)
        }
        FrameEdits.put(trims.db, trims.owner, key, trims.wallMs())
        if (!angleOnly) {
            // Outside file imports the camera rotation follows the shown
            // frame; a missing row is only created for a non-zero rotation.
            if (trims.db.fileImport(trims.owner, key.clip) == false) {
                val rotation = shown?.rotation ?: 0
                val dao = trims.dao
                val held = dao.cameraRotation(trims.owner, key.cameraId)
                // Writes only on a real change: no row with rotation 0 is skipped, while a held 90
                // with a shown rotation of 0 writes 0.
                if ((held != null || rotation != 0) && held?.rotation != rotation) {
                    dao.putCameraRotation(
                        CameraRotationRow(
                            trims.owner, key.cameraId, rotation, trims.wallMs(),
                        ),
                    )
                    // Under the signed-in principal, as the take's own items are marked, so the push ships it.
                    trims.db.clipMetadataDao().markDirty(
                        trims.owner,
                        ClipMetadataItems.ROTATE_KEY,
                        ClipMetadataItems.rotateItem(key.cameraId),
                        principal = trims.currentPrincipal(),
                    )
                }
            }
        }
        return trims.journal(key)
    }
}
