/*
 * Decodes the paired peer's base64 long-term key for data streams; yields null when the store
 * holds no pairing.
 */
package video.pose.core.camera

import video.pose.core.util.fromBase64

internal suspend fun CameraCore.pairedLtkForData(id: String): ByteArray? =
    store.pairing(id)?.ltk?.fromBase64()
