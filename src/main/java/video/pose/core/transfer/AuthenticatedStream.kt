package video.pose.core.transfer

/** Byte stream after peer authentication binds a trusted device ID and purpose. */
interface AuthenticatedStream : ByteStream {
    /**
     * AuthenticatedChannel.over uses this as the channel's peerDeviceId.
     */
    val authenticatedPeerId: String
    val purpose: String
}
