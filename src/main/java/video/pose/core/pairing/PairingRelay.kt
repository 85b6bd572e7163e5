package video.pose.core.pairing

/** Mailbox for pairing envelopes exchanged through a relay. */
interface PairingRelay {
    suspend fun leaveEnvelope(peerId: String, envelope: String)
    suspend fun takeEnvelope(peerId: String): String?
    suspend fun inbox(): List<PairingMail>
    /** Clears the peer's envelope only if it is still `envelope`. */
    suspend fun clearEnvelope(peerId: String, envelope: String)

    companion object {
        // A no-op relay: nothing left is ever delivered, so takeEnvelope is always null and inbox
        // always empty.
        val NONE: PairingRelay = object : PairingRelay {
            override suspend fun leaveEnvelope(peerId: String, envelope: String) {}
            override suspend fun takeEnvelope(peerId: String): String? = null
            override suspend fun inbox(): List<PairingMail> = emptyList()
            override suspend fun clearEnvelope(peerId: String, envelope: String) {}
        }
    }
}
