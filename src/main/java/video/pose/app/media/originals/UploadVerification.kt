package video.pose.app.media.originals

import android.util.Log
import video.pose.app.media.uplink.ControlProbe
import video.pose.app.media.uplink.ControlProbeTargets
import video.pose.core.cloud.HttpOriginalsBackend
import video.pose.core.cloud.OriginalsAuthException

/** The checks a mount hands its [Uploader]: proving a repaired credential and probing a doubted link. */
object UploadVerification {
    /** Asks for a write scope with the current credential: an answer accepts it, an auth failure refuses it. */
    suspend fun uploaderWarmup(mount: OriginalsMount) {
        val origin = mount.record.origin ?: return
        val backend = HttpOriginalsBackend("$origin/media/v4", mount.deviceId,
            credential = { mount.namespace.records.value?.credential ?: error("no credential") })
        try {
            backend.writeScope()
            mount.access.accepted()
        } catch (e: OriginalsAuthException) {
            mount.access.refused("backend_auth")
        }
    }

    /** Fetches the origin's health URL once and logs the answer. */
    suspend fun uploaderProbe(mount: OriginalsMount) {
        val origin = mount.record.origin ?: return
        val url = ControlProbeTargets.default(origin)
        val result = ControlProbe.httpsGet(url) { System.currentTimeMillis() }
        runCatching { Log.i(Uploader.LOG_TAG, "linkProbe url=${ControlProbeTargets.describe(url)} " +
            "status=${result.status} error=${result.error}") }
    }
}
