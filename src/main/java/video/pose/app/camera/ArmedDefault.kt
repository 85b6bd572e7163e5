package video.pose.app.camera

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import video.pose.app.interval.PoseV2Database

class ArmedDefault(
    private val store: Store,
    private val usedAsCamera: suspend () -> Boolean,
) {
    interface Store {
        fun armedDefaultApplied(): Boolean
        fun markArmedDefaultApplied(noteDue: Boolean)
        fun enabled(): Boolean
    }

    suspend fun atVisibleEntry(
        availability: BackgroundAvailability,
        cameraIdle: () -> Boolean,
    ): BackgroundAvailability.DefaultOn? {
        // Once the latch is set, no database lookup runs.
        if (store.armedDefaultApplied()) return null

        // Capture the setting generation before awaiting the DB predicate.
        val since = availability.settingGeneration()
        // A failing lookup counts as not used as a camera, so nothing turns on.
        val asCamera = runCatching { usedAsCamera() }.getOrDefault(false)
        if (!asCamera) return null

        if (store.enabled()) {
            // Already recording: mark the default as applied without a note.
            if (!store.armedDefaultApplied()) store.markArmedDefaultApplied(false)
            return null
        }

        // Already on: there is nothing to turn on.
        if (availability.state.value.enabled) return null

        // Turns on only while the latch is still unset and the camera is idle.
        val on = availability.turnOnByDefault(since) {
            !store.armedDefaultApplied() && cameraIdle()
        }
        // Null unless turnOnByDefault reports that it actually turned on.
        return on.takeIf { it.turnedOn }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        internal suspend fun usedAsCamera(db: PoseV2Database, deviceId: String): Boolean {
            // A journaled take for another device, or a lease viewed by another device.
            if (db.cameraJournalDao().filmedForAnotherDevice(deviceId)) return true
            return db.previewLeaseDao().payloads(deviceId).any { payload ->
                val viewer = viewerOf(payload) ?: return@any false
                viewer != deviceId
            }
        }

        /**
         * Null when the payload is not a JSON object or viewerDeviceId is absent or not a
         * primitive.
         */
        internal fun viewerOf(payload: String): String? {
            // A payload that fails to parse has no viewer.
            return runCatching {
                ((json.parseToJsonElement(payload) as? JsonObject)?.get("viewerDeviceId") as? JsonPrimitive)?.contentOrNull
            }.getOrNull()
        }
    }
}
