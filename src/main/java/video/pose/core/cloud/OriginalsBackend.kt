package video.pose.core.cloud

import java.net.URISyntaxException

/**
 * Backend for the permanent original.
 */
interface OriginalsBackend {
    @Throws(OriginalsBackendException::class)
    suspend fun writeScope(): OriginalWriteScope
    suspend fun register(descriptor: OriginalDescriptor, expectedCrc64: String): RemoteOriginal

    /**
     * Register together with the timing evidence for the bytes. The default refuses any timing:
     * such a backend cannot carry evidence.
     */
    suspend fun register(
        descriptor: OriginalDescriptor,
        expectedCrc64: String,
        timing: OriginalTiming?,
    ): RemoteOriginal {
        // A timing is refused, not dropped, so evidence is never silently lost. A null timing
        // falls through to the two-argument register.
        if (timing != null) throw UnsupportedOperationException("this originals backend cannot carry timing evidence")
        return register(descriptor, expectedCrc64)
    }

    suspend fun verify(assetId: String): RemoteOriginal
    suspend fun lookup(assetId: String): RemoteOriginal

    /**
     * Mint an upload grant for [assetId]. Unsupported unless the backend overrides it.
     */
    @Throws(URISyntaxException::class, OriginalsBackendException::class)
    suspend fun uploadGrant(assetId: String, location: String?): OriginalUploadGrant =
        throw OriginalsBackendException("grant_unsupported")
}
