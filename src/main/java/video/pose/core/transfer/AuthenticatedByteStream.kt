package video.pose.core.transfer

/** Wraps a byte stream together with its authenticated peer ID and purpose. */
class AuthenticatedByteStream(
    private val inner: ByteStream,
    override val authenticatedPeerId: String,
    override val purpose: String
) : AuthenticatedStream, ByteStream by inner
