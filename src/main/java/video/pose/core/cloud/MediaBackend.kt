package video.pose.core.cloud

/**
 * The device's media backend access: register an upload intent, look up and
 * recover an asset, and mint an upload scope and token.
 */
interface MediaBackend {
    /** Base URL of the backend. */
    val baseUrl: String

    /** Register the upload intent and receive the remote asset. */
    suspend fun register(intent: UploadIntent): RemoteAsset

    /** Look up the remote asset for [assetId]. */
    suspend fun lookup(assetId: String): RemoteAsset?

    /** Re-read the remote asset for [assetId]. */
    suspend fun recover(assetId: String): RemoteAsset

    /** Mint an upload scope; by default the minted token with no expiry. */
    suspend fun scope(assetId: String): Scope = Scope(token(assetId), Long.MAX_VALUE)

    /** Mint an upload token for [assetId]. */
    suspend fun token(assetId: String): String
}
