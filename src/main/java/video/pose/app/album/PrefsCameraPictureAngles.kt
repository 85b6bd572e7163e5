/*
 * Keeps per-camera picture angle entries in a key-value prefs store as JSON arrays and mirrors
 * them in a StateFlow. At construction, loadAll reads every stored key, keeps the keys that decode
 * to a camera id, and parses each value strictly. setDegrees validates its input, then replaces or
 * adds the entry for one timestamp under a mutex on the io dispatcher. It writes the encoded array
 * and publishes the new map only after that write succeeds. A separate pinned flag is read from
 * the same store and set by markPinned.
 */
package video.pose.app.album

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class PrefsCameraPictureAngles(
    private val prefs: PictureAnglePrefs,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : CameraPictureAngles {
    /**
     * Serializes markPinned and setDegrees so that a read-modify-write of the prefs and of
     * mutableValues cannot interleave.
     */
    private val writeGate = Mutex()
    /**
     * loadAll runs in the constructor on the calling thread, not on io.
     */
    private val mutableValues = MutableStateFlow(loadAll())
    override val values: StateFlow<Map<String, List<CameraPictureAngleEntry>>> = mutableValues

    /**
     * Volatile so that pinned readers on other threads see the change made inside markPinned.
     */
    @Volatile
    private var installCompleted = prefs.stored()[PINNED_KEY] == "1"

    override val pinned: Boolean
        get() = installCompleted

    /**
     * The flag flips only when prefs.put reports success; a failed write leaves it unchanged and
     * returns false.
     */
    override suspend fun markPinned(): Boolean = writeGate.withLock {
        withContext(io) {
            prefs.put(PINNED_KEY, "1").also { succeeded ->
                if (succeeded) installCompleted = true
            }
        }
    }

    override suspend fun setDegrees(
        cameraId: String,
        recordedAtMs: Long,
        degrees: Float,
    ): Boolean {
        // Invalid input returns false before the lock is taken and writes nothing.
        if (cameraId.isBlank() || !degrees.isFinite() || recordedAtMs < 0) return false
        val transitionZone = ZoneId.systemDefault()
        return writeGate.withLock {
            withContext(io) {
                val previous = mutableValues.value[cameraId].orEmpty()
                // An edit of an existing entry keeps that entry's zone.
                val sameInput = previous.firstOrNull { it.fromRecordedAtMs == recordedAtMs }
                // New entries use the system zone captured before the lock, as does an existing
                // entry stored without a zone.
                val entryZone = sameInput?.zoneId?.let(ZoneId::of) ?: transitionZone
                // A null day aborts the whole call without writing.
                val day = pictureAngleDay(recordedAtMs, entryZone) ?: return@withContext false
                val edited = CameraPictureAngleEntry(
                    localDay = day,
                    fromRecordedAtMs = recordedAtMs,
                    degrees = normalizePictureAngle(degrees),
                    zoneId = entryZone.id,
                )
                // For example, with entries at 100 and 200, an edit at 200 yields 100 and the new
                // 200. takeLast keeps the 64 latest entries, matching the size limit parseEntries
                // enforces, so a written array can be reloaded.
                val updated = (previous.filterNot { it.fromRecordedAtMs == recordedAtMs } + edited)
                    .sortedBy { it.fromRecordedAtMs }
                    .takeLast(64)
                val encoded = buildJsonArray {
                    updated.forEach { entry ->
                        add(
                            buildJsonObject {
                                put("localDay", entry.localDay)
                                put("fromRecordedAtMs", entry.fromRecordedAtMs)
                                put("degrees", entry.degrees)
                                // When zoneId is null it is omitted, giving the three-key form
                                // that parseEntry also accepts.
                                entry.zoneId?.let { put("zoneId", it) }
                            },
                        )
                    }
                }.toString()
                // Memory state changes only after the write succeeds, so values never shows
                // unsaved data.
                if (!prefs.put(pictureAngleKey(cameraId), encoded)) return@withContext false
                // Replaces only this camera's list and leaves the other cameras untouched.
                mutableValues.value = mutableValues.value + (cameraId to updated)
                true
            }
        }
    }

    private fun loadAll(): Map<String, List<CameraPictureAngleEntry>> {
        val loaded = linkedMapOf<String, List<CameraPictureAngleEntry>>()
        prefs.stored().forEach { (key, rawValue) ->
            val cameraId = decodePictureAngleKey(key) ?: return@forEach
            // Requiring the camera id to re-encode to the same key keeps only canonical keys.
            // Values that are not strings or are longer than 16,384 chars are skipped.
            if (
                cameraId.isBlank() ||
                pictureAngleKey(cameraId) != key ||
                rawValue !is String ||
                rawValue.length > 16_384
            ) return@forEach
            // A failure of the whole array, such as bad JSON or more than 64 elements, drops that
            // camera, and empty results are not stored.
            runCatching { parseEntries(rawValue) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { loaded[cameraId] = it }
        }
        return loaded
    }

    private fun parseEntries(rawValue: String): List<CameraPictureAngleEntry> {
        val array = Json.parseToJsonElement(rawValue).jsonArray
        require(array.size <= 64)
        // Shared across elements, so only the first valid entry for a timestamp is kept.
        val seen = hashSetOf<Long>()
        // Invalid or duplicate entries are skipped individually.
        return array.mapNotNull { element -> runCatching { parseEntry(element, seen) }.getOrNull() }
            .sortedBy { it.fromRecordedAtMs }
    }

    private fun parseEntry(element: JsonElement, seen: MutableSet<Long>): CameraPictureAngleEntry {
        val obj = element.jsonObject
        // Any missing or extra key rejects the entry.
        require(
            obj.keys == setOf("localDay", "fromRecordedAtMs", "degrees") ||
                obj.keys == setOf("localDay", "fromRecordedAtMs", "degrees", "zoneId"),
        )
        val stored = obj.getValue("localDay").jsonPrimitive
        require(stored.isString)
        val day = stored.content
        // LocalDate.parse throws on malformed text, and the toString comparison rejects any form
        // that is not canonical.
        require(LocalDate.parse(day).toString() == day)
        // The isString check rejects quoted numbers.
        val recordedAt = obj.getValue("fromRecordedAtMs").jsonPrimitive
            .also { require(!it.isString) }.long
        val degrees = obj.getValue("degrees").jsonPrimitive
            .also { require(!it.isString) }.float
        val zoneId = obj["zoneId"]?.let { zone ->
            val primitive = zone.jsonPrimitive
            require(primitive.isString)
            ZoneId.of(primitive.content)
        }
        require(recordedAt >= 0)
        // Entries without a zone skip this consistency check.
        zoneId?.let { require(pictureAngleDay(recordedAt, it) == day) }
        require(degrees.isFinite())
        // Runs last, so a timestamp is claimed only by an entry that passed every other check.
        require(seen.add(recordedAt))
        return CameraPictureAngleEntry(day, recordedAt, normalizePictureAngle(degrees), zoneId?.id)
    }

    private companion object {
        const val PINNED_KEY = "pinned"
    }
}
