package video.pose.app.pairing

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import video.pose.app.BuildConfig
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.pairing.MintedPairing
import video.pose.core.pairing.PairingV2Wire

/**
 * `GET {base}/chat/pairings` — the minted offers for this mount, fetched with
 * the mount's fixed account credential as a bearer token. Every row is checked
 * against the acceptance rules in [decode]; any violation voids the answer.
 */
class HttpMembershipOffers(
    baseUrl: String,
    // The mount's own device id: a row naming it as the peer is rejected.
    private val self: String,
    private val credential: () -> String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 15_000,
    totalTimeoutMs: Long = 15_000L,
) : MembershipOffersFetch {
    private val url = baseUrl.trimEnd('/') + "/chat/pairings"
    private val calls = BoundedPairingCall(totalTimeoutMs)

    init {
        // SECURITY: the fixed account credential must never cross cleartext to
        // a remote host. HTTP is accepted only in debug builds.
        val parsed = URI(url)
        require(parsed.host != null && parsed.rawQuery == null && parsed.rawFragment == null &&
            parsed.userInfo == null &&
            (parsed.scheme == "https" || (parsed.scheme == "http" && BuildConfig.DEBUG))
        )
    }

    override suspend fun fetch(): PairingsAnswer? {
        val body = calls.execute("GET|pairings", credential) { deadline, bearer ->
            require(bearer.isNotBlank()) { "fixed mount credential is unavailable" }
            // The deadline is checked before opening the connection too.
            checkPairingDeadline(deadline)
            val conn = PoseApiConnection.open(URL(url))
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                conn.instanceFollowRedirects = false   // a redirect would leak the account token
                conn.useCaches = false
                conn.setRequestProperty("Authorization", "Bearer $bearer")
                val code = conn.responseCode
                // Redirects are not followed, so a 3xx also lands here and fails.
                if (code != 200) throw IOException("chat pairings HTTP $code")
                conn.inputStream.use { input ->
                    // Bound the read exactly: every 4 KiB chunk proves the
                    // deadline is still current before another waitable can
                    // start. A slow-drip body cannot outlive the call budget.
                    val out = ByteArrayOutputStream()
                    val chunk = ByteArray(4096)
                    while (true) {
                        checkPairingDeadline(deadline)
                        val n = input.read(chunk)
                        if (n < 0) break
                        // The cap is checked before writing, so a body of exactly 256 KiB (262144
                        // bytes) is accepted and one byte more fails the whole call.
                        if (out.size() + n > MAX_BYTES) throw IOException("chat pairings response too large")
                        out.write(chunk, 0, n)
                    }
                    // Malformed UTF-8 fails the call instead of being replaced with substitute
                    // characters.
                    out.toByteArray().decodeToString(throwOnInvalidSequence = true)
                }
            } finally {
                conn.disconnect()
            }
        }
        return decode(self, body)
    }

    companion object {
        const val MAX_BYTES = 256 * 1024

        // The mesh device-id alphabet.
        private val DEVICE = Regex("[A-Za-z0-9_-]{1,128}")

        // The minted exchangeId: acct-/chan- + 32 lowercase hex.
        private val MANAGED = Regex("(acct-|chan-)[0-9a-f]{32}")

        /**
         * Extra fields are tolerated, but a missing field still fails decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        @Serializable
        private data class Entry(val peer: String, val exchangeId: String, val role: String, val qr: String)
        @Serializable
        private data class Wire(val version: Long, val pairings: List<Entry>)

        /** Pure decode + acceptance rules: null on ANY rule violation. */
        fun decode(self: String, body: String): PairingsAnswer? = runCatching {
            val root = json.decodeFromString(Wire.serializer(), body)
            /**
             * Version 0 is accepted; only negative versions are rejected.
             */
            require(root.version >= 0)
            val offers = root.pairings.map { p ->
                require(p.peer.matches(DEVICE) && p.peer != self)
                require(p.exchangeId.matches(MANAGED))
                require(MintedPairing.isMinted(p.exchangeId))
                require(p.role == "host" || p.role == "scanner")
                val parsed = requireNotNull(PairingV2Wire.parseQr(p.qr))
                // The QR must carry the same exchange id as its row.
                require(parsed.exchangeId == p.exchangeId)
                // The host slot must be ours and the scanner slot the row's
                // other member.
                val expectedHost = if (p.role == "host") self else p.peer
                // With role "host" the QR's host must be this mount; with "scanner" the peer must
                // be the host.
                require(parsed.hostDeviceId == expectedHost)
                ManagedOffer(
                    p.peer,
                    p.exchangeId,
                    p.role == "host",
                    p.qr,
                )
            }
            PairingsAnswer(root.version, offers)
        }.getOrNull()
    }
}
