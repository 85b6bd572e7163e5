/*
 * Declares the suspending calls used to talk to the backend: uploading and fetching manifests and
 * previews per peer, publishing and reading wants, ranged asset downloads, and pairing-proof
 * registration. PairingRegistrar calls registerPairing with a proof it derives for each peer.
 */
package video.pose.core.internet

import video.pose.core.protocol.SelectionMark

/**
 * Signalling channel to the cloud backend: manifests, previews, wants, downloads and pairing registration.
 */
interface MediaSyncBackend {
    suspend fun putManifest(peerId: String, envelope: String)
    suspend fun manifest(peerId: String): String?
    suspend fun cloudAssets(ownerId: String): List<CloudAsset>
    suspend fun putPreview(peerId: String, jpeg: ByteArray)
    suspend fun preview(peerId: String): PreviewFrame?
    suspend fun putWants(
        peerId: String,
        assetIds: List<String>,
        selection: Map<String, SelectionMark> = emptyMap(),
        settings: CloudCameraSettings? = null,
        previewWanted: Boolean = false,
    )
    /**
     * Takes no peer id. Each returned MediaWants names its rider.
     */
    suspend fun wants(): List<MediaWants>
    /**
     * Asks for one byte range by offset and length, so an asset can be read in pieces.
     */
    suspend fun download(ownerId: String, assetId: String, offset: Long, length: Int): ByteArray
    suspend fun registerPairing(peerId: String, proof: String)
    suspend fun unregisterPairing(peerId: String, proof: String, exchangeId: String)
    suspend fun pairingRevoked(peerId: String, proof: String): Boolean
}
