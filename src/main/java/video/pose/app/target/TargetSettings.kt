/*
 * Keeps this device's saved targets as one JSON list in a row of the mount's database, along with
 * a JPEG per target under the app's files directory. Each change reads the row, changes the list
 * and writes the row back while holding one mutex, so calls on the same instance never interleave.
 * select, rename and remove pass a list transform to updateTargets, while saveImage builds a new
 * profile from a bitmap and its boxes. The companion gives SHA-256 hex digests of bytes or of a
 * streamed file.
 */
package video.pose.app.target

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.ui.t
import video.pose.core.interval.V2Json
import video.pose.core.target.NormalizedBox
import video.pose.core.target.TargetProfile
import video.pose.core.util.toHex

class TargetSettings(private val context: Context, private val mount: OriginalsMount) {
    /**
     * The mutex is not reentrant, so code already holding it must not call updateTargets or it
     * suspends forever.
     */
    private val lock = Mutex()

    /**
     * The transcode settings the originals mount reads: converting on battery is off, and on
     * battery it needs [transcodeTarget] percent charge. Nothing in the app changes them.
     */
    class Sources(val transcodeOnBattery: StateFlow<Boolean>, val transcodeTarget: Int)

    val sources = Sources(MutableStateFlow(false), 50)

    /**
     * Entries whose JSON lacks selected decode as selected, because the field has a default.
     */
    @Serializable
    data class SavedTarget(
        val profile: TargetProfile,
        val imagePath: String,
        val selected: Boolean = true,
    )

    /**
     * A null row or null targetsJson yields an empty list, and malformed JSON throws from the
     * strict decoder.
     */
    fun targets(row: TargetSettingRow?): List<SavedTarget> =
        row?.targetsJson?.let { V2Json.strict.decodeFromString(ListSerializer(SavedTarget.serializer()), it) }.orEmpty()

    private fun encode(entries: List<SavedTarget>): String =
        V2Json.strict.encodeToString(ListSerializer(SavedTarget.serializer()), entries)

    /**
     * A device with no row starts from a fresh one, and a failed require throws before anything is
     * saved.
     */
    private suspend fun updateTargets(change: (List<SavedTarget>) -> List<SavedTarget>) {
        lock.withLock {
            val dao = mount.db.targetDao()
            val row = dao.setting(mount.deviceId) ?: TargetSettingRow(mount.deviceId)
            val updated = change(targets(row))
            // At most 16 targets, each with a distinct profile id.
            require(updated.size <= 16 && updated.map { it.profile.profileId }.distinct().size == updated.size)
            mount.db.targetDao().saveSetting(row.copy(targetsJson = encode(updated)))
        }
    }

    /**
     * An unknown id leaves every entry unchanged, but the row is still written.
     */
    suspend fun select(id: String, selected: Boolean) =
        updateTargets { entries ->
            entries.map { if (it.profile.profileId == id) it.copy(selected = selected) else it }
        }

    suspend fun rename(id: String, label: String) {
        updateTargets { entries ->
            require(TargetProfile.validLabel(label))
            entries.map {
                // The version rises only when the label really changes: version 3 renamed to its
                // current label stays 3, and renamed to a new label becomes 4. addExact throws at
                // Long.MAX_VALUE instead of wrapping.
                if (it.profile.profileId != id || it.profile.label == label) it
                else it.copy(profile = it.profile.copy(label = label, version = Math.addExact(it.profile.version, 1L)))
            }
        }
    }

    suspend fun remove(id: String) =
        updateTargets { entries ->
            entries.filterNot { it.profile.profileId == id }
        }

    suspend fun saveImage(
        bitmap: Bitmap,
        person: NormalizedBox,
        upper: NormalizedBox,
        lower: NormalizedBox,
        targetId: String? = null,
    ) {
        lock.withLock {
            withContext(Dispatchers.IO) {
                // The bounds are inclusive, so a region that touches the person box edge passes.
                val regionsInsidePerson = listOf(upper, lower).all {
                    it.left >= person.left && it.top >= person.top &&
                        it.right <= person.right && it.bottom <= person.bottom
                }
                require(regionsInsidePerson) { t("The clothing region must stay inside the person box.", "衣服区域必须位于人物框内") }
                // The width is widened to Long so a large width times height cannot overflow Int,
                // and a zero dimension fails the range.
                val pixels = bitmap.width.toLong() * bitmap.height
                require(pixels in 1..20_000_000) { t("Invalid picture size.", "图片尺寸无效") }
                val directory = File(context.filesDir, "rider-target-images").apply { mkdirs() }
                val filename = "${UUID.randomUUID()}.jpg"
                val image = File(directory, filename)
                val temporary = File(directory, "$filename.tmp")
                // After a successful rename the temporary file no longer exists. On any earlier
                // failure the finally block deletes the partial file.
                try {
                temporary.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output))
                    // The bytes are synced to storage before they are hashed and the file is
                    // renamed.
                    output.fd.sync()
                }
                val dao = mount.db.targetDao()
                val oldRow = dao.setting(mount.deviceId)
                val oldTargets = targets(oldRow)
                // A null or unknown targetId gives a new profile with a random id and version 1. A
                // known id keeps its id and label and bumps the version.
                val prior = oldTargets.find { it.profile.profileId == targetId }?.profile
                // The cap blocks only additions: with 16 saved, replacing one works but adding
                // another throws.
                check(prior != null || oldTargets.size < 16) { t("Up to 16 targets are kept.", "最多保存 16 个目标") }
                // A new label counts the saved entries, so with 2 saved the new one is "Target 3".
                val entry = SavedTarget(
                    TargetProfile(
                        profileId = prior?.profileId ?: UUID.randomUUID().toString(),
                        version = (prior?.version ?: 0L) + 1L,
                        ownerDeviceId = mount.deviceId,
                        imageSha256 = hash(temporary.readBytes()),
                        personBox = person,
                        upperBox = upper,
                        lowerBox = lower,
                        upper = ClothingFeatures.histogram(bitmap, upper),
                        lower = ClothingFeatures.histogram(bitmap, lower),
                        label = prior?.label ?: t("Target {a}", "目标 {a}", "a" to oldTargets.size + 1),
                    ),
                    image.path,
                )
                check(temporary.renameTo(image)) { t("Could not save the picture.", "图片保存失败") }
                val row = oldRow ?: TargetSettingRow(mount.deviceId)
                // The replaced entry is dropped and the new one is appended, so it moves to the
                // end and selected resets to true.
                mount.db.targetDao().saveSetting(row.copy(targetsJson = encode(oldTargets.filterNot { it.profile.profileId == entry.profile.profileId } + entry)))
                } finally {
                    temporary.delete()
                }
            }
        }
    }

    companion object {
        fun hash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

        /**
         * The file is read in 64 KiB chunks rather than loaded whole, and it gives the same hex as
         * hash(bytes) on the same content.
         */
        fun hash(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().toHex()
        }
    }
}
