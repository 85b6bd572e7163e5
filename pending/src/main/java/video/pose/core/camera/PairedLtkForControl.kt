/*
 * Returns the stored pairing's long-term key for a control peer, base64-decoded, or null when no
 * pairing exists for that id.
 */
package video.pose.core.camera

import video.pose.core.util.fromBase64

internal suspend fun CameraCore.pairedLtkForControl(id: String): ByteArray? =
    store.pairing(id)?.ltk?.fromBase64()
