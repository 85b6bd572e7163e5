/*
 * Sets up and runs an encrypted, authenticated frame channel over a ByteStream. A handshake pair,
 * either connect/accept (shared long-term key with HMAC-proved hellos) or
 * connectSigned/acceptSigned (per-peer signing keys with signature-proved hellos), exchanges
 * length-prefixed JSON hellos. Each side runs ECDH on a fresh P-256 key pair and splits 64 HKDF
 * bytes into two 32-byte AES-GCM keys, which initiator and responder assign in opposite order. The
 * resulting SecureChannel sends and receives length-prefixed AES-GCM records, each direction with
 * its own mutex, key, nonce prefix and counter.
 */
package video.pose.core.transfer

import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import video.pose.core.crypto.CanonicalJson
import video.pose.core.crypto.Crypto
import video.pose.core.protocol.Frame
import video.pose.core.util.fromBase64
import video.pose.core.util.readIntBE
import video.pose.core.util.toBase64
import video.pose.core.util.toBytesBE

/**
 * Mutually authenticated, encrypted duplex channel over a [ByteStream].
 *
 * In the MAC handshake both ends hold the same per-member LTK. Each side sends an ephemeral
 * P-256 public key and a nonce and proves possession of the LTK by HMACing its hello.
 * The directional AES-GCM keys are derived via HKDF from the ECDH shared secret and the LTK.
 * Each direction has its own counter nonce.
 */
class SecureChannel private constructor(
    private val stream: ByteStream,
    private val sendKey: ByteArray,
    private val recvKey: ByteArray,
    private val sendDirection: ByteArray,
    private val recvDirection: ByteArray,
    override val peerDeviceId: String,
    private val maxFrameBytes: Int,
    override val purpose: String = PURPOSE_DATA,
) : FramedChannel {

    /**
     * Written by close and abort without any lock and read inside both mutexes; volatile makes the
     * flag visible across threads. A send or receive only checks it on entry, so one already
     * blocked in the stream is not interrupted by the flag alone.
     */
    @Volatile
    override var closed = false
        private set

    /**
     * Both ends start each direction at 0 and advance in step, so frame n uses counter n on both
     * sides. A dropped, repeated or reordered record is decrypted under the wrong nonce and fails
     * GCM authentication. Each counter is touched only under its own mutex.
     */
    private var sendCounter = 0L
    private var recvCounter = 0L
    private val sendMutex = Mutex()
    private val recvMutex = Mutex()

    /**
     * Builds the 12-byte GCM nonce from a 4-byte direction prefix followed by the 8-byte counter.
     */
    private fun nonce(direction: ByteArray, counter: Long): ByteArray =
        direction + counter.toBytes8()

    /**
     * Big-endian, most significant byte first: counter 258 gives seven leading bytes of 0 ending
     * in 0x01, 0x02.
     */
    private fun Long.toBytes8(): ByteArray =
        ByteArray(8) { i -> (this ushr (56 - 8 * i)).toByte() }

    /**
     * Frame.encode produces the plaintext that sendRaw encrypts.
     */
    override suspend fun send(frame: Frame) {
        sendRaw(Frame.encode(frame))
    }

    /** Encrypts and sends a pre-encoded frame payload. */
    override suspend fun sendRaw(plaintext: ByteArray) {
        // Holding the lock across encryption, the counter increment and the write keeps the nonce
        // order identical to the record order on the wire when several coroutines send.
        sendMutex.withLock {
            if (closed) throw LinkClosedException()
            // For a 100-byte plaintext the ciphertext is 116 bytes, and the big-endian 116 is both
            // the associated data and the 4-byte prefix written ahead of it. The receiver
            // therefore authenticates the length it read.
            val ciphertext = Crypto.aesGcmEncrypt(
                sendKey,
                nonce(sendDirection, sendCounter),
                plaintext,
                ct(plaintext.size + 16),
            )
            // Advanced only after encryption returns; if the following write throws, this counter
            // has already moved on.
            sendCounter++
            stream.write(ciphertext.size.toBytesBE() + ciphertext)
        }
    }

    /** Associated data: the big-endian ciphertext length (plaintext plus the 16-byte tag). */
    private fun ct(len: Int): ByteArray = len.toBytesBE()

    /**
     * Frame.decode parses the decrypted payload.
     */
    override suspend fun receive(): Frame = Frame.decode(receiveRaw())

    /** Receives and decrypts the next frame payload. */
    override suspend fun receiveRaw(): ByteArray = recvMutex.withLock {
        // Each record is a 4-byte big-endian ciphertext length followed by that many bytes.
        if (closed) throw LinkClosedException()
        val len = stream.readExact(4).readIntBE()
        // 16 bytes would be a bare tag, so an empty payload is refused. With DEFAULT_MAX_FRAME of
        // 4,259,840 bytes the largest accepted length is 4,259,856. This limit guards the read
        // that follows.
        if (len <= 16 || len > maxFrameBytes + 16) {
            throw IOException("bad frame length $len")
        }
        val ciphertext = stream.readExact(len)
        // The same 4 length bytes serve as associated data, matching what sendRaw passed.
        val plaintext = Crypto.aesGcmDecrypt(
            recvKey,
            nonce(recvDirection, recvCounter),
            ciphertext,
            len.toBytesBE(),
        )
        // Only a successful decryption advances the counter.
        recvCounter++
        plaintext
    }

    /**
     * Marks the channel closed before closing the stream, and any exception from the stream is
     * swallowed.
     */
    override suspend fun close() {
        closed = true
        runCatching { stream.close() }
    }

    /**
     * Like close, but calls abort on the stream, with exceptions swallowed as well.
     */
    override suspend fun abort() {
        closed = true
        runCatching { stream.abort() }
    }

    /**
     * Hello for the HMAC handshake. mac stays null while the canonical transcript is built and is
     * filled in afterwards.
     */
    @Serializable
    data class ClientHello(
        val riderId: String,
        val cameraId: String,
        val ephPub: String,
        val nonce: String,
        val sessionId: String,
        val purpose: String = "data",
        val mac: String? = null,
    )

    /**
     * Reply for the HMAC handshake. Its MAC also covers the client's nonce, which ties the reply
     * to one request.
     */
    @Serializable
    data class ServerHello(
        val cameraId: String,
        val riderId: String,
        val ephPub: String,
        val nonce: String,
        val mac: String? = null,
    )

    /**
     * Hello for the signed handshake. Its defaults make a newly built hello carry purpose chat and
     * SIGNED_AUTH, and checkSigned requires mac to stay null.
     */
    @Serializable
    data class SignedClientHello(
        val riderId: String,
        val cameraId: String,
        val ephPub: String,
        val nonce: String,
        val sessionId: String,
        val purpose: String = PURPOSE_CHAT,
        val auth: String = SIGNED_AUTH,
        val mac: String? = null,
        val sig: String? = null,
    )

    /**
     * Reply for the signed handshake, with the same defaults and the same checkSigned rules as the
     * client hello.
     */
    @Serializable
    data class SignedServerHello(
        val cameraId: String,
        val riderId: String,
        val ephPub: String,
        val nonce: String,
        val purpose: String = PURPOSE_CHAT,
        val auth: String = SIGNED_AUTH,
        val mac: String? = null,
        val sig: String? = null,
    )

    /** Signs handshake bytes with the local identity key. */
    fun interface Signer {
        /**
         * The returned bytes are base64-encoded into sig and checked by the peer with
         * Crypto.verifyP256 against its pinned key for this side.
         */
        fun sign(bytes: ByteArray): ByteArray
    }

    /** Thrown when the handshake fails. */
    class HandshakeException(message: String, cause: Throwable? = null) : IOException(message, cause)

    companion object {
        /**
         * 4 MiB plus 64 KiB, or 4,259,840 bytes of plaintext per frame.
         */
        const val DEFAULT_MAX_FRAME = 4 * 1024 * 1024 + 64 * 1024

        const val PURPOSE_DATA = "data"
        const val PURPOSE_CONTROL = "control"

        /** Domain-separation prefixes for the signed hello signatures. */
        private val CLIENT_SIG_LABEL = "pose.video/hs-sig/v1/client\u0000".encodeToByteArray()
        private val SERVER_SIG_LABEL = "pose.video/hs-sig/v1/server\u0000".encodeToByteArray()

        /** HKDF info for the signed handshake. */
        private val CHAT_SIG_INFO = "pose.video/chat-sig/v1".encodeToByteArray()

        /** Json with encodeDefaults, used to canonicalise the signed hellos. */
        private val signedJson = Json { encodeDefaults = true }

        private suspend fun writeJson(stream: ByteStream, bytes: ByteArray) {
            stream.write(bytes.size.toBytesBE() + bytes)
        }

        private suspend fun readJson(stream: ByteStream, max: Int = 16 * 1024): ByteArray {
            val len = stream.readExact(4).readIntBE()
            if (len <= 0 || len > max) throw HandshakeException("bad handshake length $len")
            return stream.readExact(len)
        }

        /**
         * Label passed to every HMAC in connect and accept, both for the client hello and for the
         * server reply.
         */
        private const val HS_LABEL = "pose.video/hs/v1"
        private const val DATA_INFO = "pose.video/data/v1"
        /**
         * Four-byte nonce prefixes. The initiator sends under DIR_R2C and the responder under
         * DIR_C2R, and each side receives under the other prefix.
         */
        private val DIR_R2C = byteArrayOf(0x52, 0x32, 0x43, 0)
        private val DIR_C2R = byteArrayOf(0x43, 0x32, 0x52, 0)

        /**
         * Used by the HMAC handshake, where unknown keys are dropped. signedJson keeps the default
         * strictness, so a signed hello with extra fields fails to decode.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * Default for accept's allowedPurposes.
         */
        val DEFAULT_ALLOWED_PURPOSES: Set<String> = setOf(PURPOSE_DATA, PURPOSE_CONTROL)

        // ---- Signed handshake ----
        //
        // Each peer signs its hello with its own key; the verifier looks up the peer's pinned key.
        // A signature covers a label plus the canonical hello without the signature; the server
        // signature also covers SHA-256 of the client bytes.

        private fun canonical(obj: Any, serializer: KSerializer<Any>): ByteArray {
            return CanonicalJson.encodeBytes(json.encodeToJsonElement(serializer, obj))
        }

        const val SIGNED_AUTH = "roster-sig/v1"
        const val PURPOSE_CHAT = "chat"
        /**
         * Message thrown by both signed sides when the key lookup returns null.
         */
        const val UNKNOWN_MEMBER = "unknown member"

        /**
         * Because encodeDefaults is on, the result includes purpose and auth and writes mac and
         * sig even when they are null. The verifier rebuilds the signed bytes from the decoded
         * hello with sig set to null, so both ends pass through this same encoding.
         */
        private fun signedBytes(hello: SignedClientHello): ByteArray =
            CanonicalJson.encodeBytes(
                signedJson.encodeToJsonElement(SignedClientHello.serializer(), hello))

        private fun signedBytes(hello: SignedServerHello): ByteArray =
            CanonicalJson.encodeBytes(
                signedJson.encodeToJsonElement(SignedServerHello.serializer(), hello))

        /**
         * Rejects any auth other than SIGNED_AUTH, any mac at all, and any purpose other than
         * chat.
         */
        private fun checkSigned(auth: String, purpose: String, mac: String?) {
            if (auth != SIGNED_AUTH || mac != null) throw HandshakeException("unsupported auth")
            if (purpose != PURPOSE_CHAT) throw HandshakeException("unknown purpose")
        }

        /** Initiator (C) side. [peerSpkiLookup] returns the pinned key for a member id, or null. */
        suspend fun connectSigned(
            stream: ByteStream,
            selfId: String,
            peerId: String,
            sessionId: String,
            signer: Signer,
            peerSpkiLookup: suspend (String) -> ByteArray?,
            maxFrameBytes: Int = DEFAULT_MAX_FRAME,
        ): SecureChannel {
            // Fail fast on a self or blank identity.
            if (selfId == peerId || selfId.isBlank() || peerId.isBlank()) {
                // Thrown before any key is generated or byte is written.
                throw HandshakeException("identity mismatch")
            }
            val c = Crypto.generateP256KeyPair()
            val nc = Crypto.randomBytes(16)
            val hello = SignedClientHello(
                selfId, peerId, c.publicSpki.toBase64(), nc.toBase64(), sessionId)
            // The signature covers the hello with sig still null, prefixed by the client label.
            val clientSignedOver = CLIENT_SIG_LABEL + signedBytes(hello)
            // These exact bytes are sent, signed over by the server and fed into the transcript
            // hash.
            val clientBytes = signedBytes(hello.copy(sig = signer.sign(clientSignedOver).toBase64()))
            writeJson(stream, clientBytes)

            val serverBytes = readJson(stream)
            // Decoding fails on unknown keys or missing required fields.
            val srv = signedJson.decodeFromString(SignedServerHello.serializer(), serverBytes.decodeToString())
            checkSigned(srv.auth, srv.purpose, srv.mac)
            // The reply must name the intended peer as camera and this side as rider.
            if (srv.cameraId != peerId || srv.riderId != selfId) throw HandshakeException("identity mismatch")
            val nr = signedNonce(srv.nonce)
            // The pinned key is looked up only after the structural and identity checks have
            // passed.
            val peerSpki = peerSpkiLookup(peerId) ?: throw HandshakeException(UNKNOWN_MEMBER)
            // The server's signature covers the hash of the client bytes sent above, so a valid
            // reply cannot be reused with a different client hello.
            val serverSigned = SERVER_SIG_LABEL + Crypto.sha256(clientBytes) +
                signedBytes(srv.copy(sig = null))
            verifySignature(peerSpki, serverSigned, srv.sig)
            // ECDH runs only after the signature has verified.
            val shared = Crypto.ecdh(c, srv.ephPub.fromBase64())
            // Hashes the raw received server bytes; the responder hashes the same bytes it wrote.
            val transcript = Crypto.sha256(clientBytes + serverBytes)
            val salt = nc + nr
            // Input keying material is the shared secret followed by the transcript hash, and the
            // salt is the client nonce followed by the server nonce. The 64 output bytes are split
            // into the first 32 for sending and the last 32 for receiving.
            val keys = Crypto.hkdfSha256(shared + transcript, salt, CHAT_SIG_INFO, 64)
            return SecureChannel(stream, keys.copyOfRange(0, 32), keys.copyOfRange(32, 64),
                DIR_R2C, DIR_C2R, peerId, maxFrameBytes, PURPOSE_CHAT)
        }

        /** Responder (R) side, used when the candidate connects to us. */
        suspend fun acceptSigned(
            stream: ByteStream,
            selfId: String,
            spkiLookup: suspend (String) -> ByteArray?,
            signer: Signer,
            maxFrameBytes: Int = DEFAULT_MAX_FRAME,
        ): SecureChannel {
            // The raw bytes are kept for the transcript hash and the server's signature.
            val clientBytes = readJson(stream)
            val cli = signedJson.decodeFromString(SignedClientHello.serializer(), clientBytes.decodeToString())
            checkSigned(cli.auth, cli.purpose, cli.mac)
            // The hello must address this responder, name a different non-blank rider, and selfId
            // must itself be non-blank.
            if (cli.cameraId != selfId || cli.riderId == selfId || cli.riderId.isBlank() || selfId.isBlank()) {
                throw HandshakeException("identity mismatch")
            }
            val nc = signedNonce(cli.nonce)
            // The rider's key is looked up before any key pair is generated.
            val peerSpki = spkiLookup(cli.riderId) ?: throw HandshakeException(UNKNOWN_MEMBER)
            // The signed bytes are rebuilt from the decoded hello with sig cleared.
            val clientSigned = CLIENT_SIG_LABEL + signedBytes(cli.copy(sig = null))
            verifySignature(peerSpki, clientSigned, cli.sig)
            val s = Crypto.generateP256KeyPair()
            val nr = Crypto.randomBytes(16)
            val shared = Crypto.ecdh(s, cli.ephPub.fromBase64())
            val hello = SignedServerHello(
                selfId, cli.riderId, s.publicSpki.toBase64(), nr.toBase64())
            // Signs over the label, the client-bytes hash and this reply with sig still null.
            val serverSigned = SERVER_SIG_LABEL + Crypto.sha256(clientBytes) +
                signedBytes(hello)
            val serverBytes = signedBytes(hello.copy(sig = signer.sign(serverSigned).toBase64()))
            writeJson(stream, serverBytes)
            // The transcript, salt and HKDF inputs match connectSigned, so both ends derive the
            // same 64 bytes.
            val transcript = Crypto.sha256(clientBytes + serverBytes)
            val salt = nc + nr
            val keys = Crypto.hkdfSha256(shared + transcript, salt, CHAT_SIG_INFO, 64)
            // The halves are swapped relative to the initiator, so this side sends with the
            // initiator's receive key.
            return SecureChannel(stream, keys.copyOfRange(32, 64), keys.copyOfRange(0, 32),
                DIR_C2R, DIR_R2C, cli.riderId, maxFrameBytes, PURPOSE_CHAT)
        }

        /**
         * Rejects undecodable input and any length other than 16 bytes.
         */
        private fun signedNonce(value: String): ByteArray {
            val bytes = runCatching { value.fromBase64() }.getOrNull()
            if (bytes == null || bytes.size != 16) throw HandshakeException("bad nonce")
            return bytes
        }

        /**
         * A null or undecodable signature fails the same way as one that does not verify.
         */
        private fun verifySignature(publicSpki: ByteArray, bytes: ByteArray, signature: String?) {
            val raw = runCatching { signature?.fromBase64() }.getOrNull()
                ?: throw HandshakeException("bad signature")
            if (!Crypto.verifyP256(publicSpki, bytes, raw)) throw HandshakeException("bad signature")
        }

        /**
         * Authenticates the peer and derives channel keys.
         *
         * @param riderId the rider's id, bound into the hello.
         * @param sessionId the session id, bound into the hello.
         * @throws HandshakeException if the camera's proof does not match.
         */
        suspend fun connect(
            stream: ByteStream,
            riderId: String,
            cameraId: String,
            sessionId: String,
            ltk: ByteArray,
            maxFrameBytes: Int = DEFAULT_MAX_FRAME,
            purpose: String = PURPOSE_DATA,
        ): SecureChannel {
            // Here nr is the initiator's own nonce and nc is the camera's, the reverse of the
            // naming in connectSigned.
            val eph = Crypto.generateP256KeyPair()
            val nr = Crypto.randomBytes(16)
            val hello = ClientHello(
                riderId, cameraId, Crypto.encodePublicKey(eph).toBase64(), nr.toBase64(), sessionId,
                purpose, mac = null)
            // The transcript is the canonical JSON of the hello with mac null, and accept rebuilds
            // it the same way from what it receives.
            val clientTranscript = CanonicalJson.encodeBytes(
                json.encodeToJsonElement(ClientHello.serializer(), hello))
            // The HMAC binds the domain-separation label first.
            val clientMac = Crypto.hmacSha256(
                ltk,
                HS_LABEL.encodeToByteArray(),
                clientTranscript,
            ).toBase64()
            val helloWithMac = hello.copy(mac = clientMac)
            // The wire form is plain, non-canonical JSON; only the MAC input is canonical.
            writeJson(stream, json.encodeToString(ClientHello.serializer(), helloWithMac).encodeToByteArray())

            val server = json.decodeFromString(ServerHello.serializer(),
                readJson(stream).decodeToString())
            // A reply without a MAC is refused before any comparison.
            val serverMac = server.mac ?: throw HandshakeException("missing server mac")
            val serverTranscript = CanonicalJson.encodeBytes(
                json.encodeToJsonElement(ServerHello.serializer(), server.copy(mac = null)))
            // The server's MAC includes this side's nonce, so a reply recorded from another
            // handshake does not verify.
            val expected = Crypto.hmacSha256(
                ltk,
                HS_LABEL.encodeToByteArray(),
                nr,
                serverTranscript,
            )
            val provided = serverMac.fromBase64()
            // Constant-time comparison of the 32-byte expected MAC with the decoded one.
            if (!Crypto.constantTimeEquals(expected, provided)) {
                throw HandshakeException("server authentication failed")
            }
            // The identity check runs after the MAC has matched.
            if (server.cameraId != cameraId || server.riderId != riderId) {
                throw HandshakeException("identity mismatch")
            }

            val shared = Crypto.ecdh(eph, server.ephPub.fromBase64())
            val nc = server.nonce.fromBase64()
            // Input keying material is the ECDH secret followed by the long-term key, so recording
            // the ephemeral exchange alone does not yield the keys. The salt is the initiator
            // nonce followed by the camera nonce.
            val keys = Crypto.hkdfSha256(
                shared + ltk,
                nr + nc,
                DATA_INFO.encodeToByteArray(),
                64,
            )
            return SecureChannel(
                stream, keys.copyOfRange(0, 32), keys.copyOfRange(32, 64),
                DIR_R2C, DIR_C2R, cameraId, maxFrameBytes, purpose)
        }

        /**
         * Responder side, run by the camera (or a test).
         *
         * [maxFrameBytes] is the inbound frame limit for non-control purposes. On an authenticated
         * **control** stream the inbound limit is lowered to the smaller of [maxFrameBytes] and
         * [maxControlFrameBytes].
         */
        suspend fun accept(
            stream: ByteStream,
            cameraId: String,
            ltkLookup: suspend (riderId: String) -> ByteArray?,
            maxFrameBytes: Int = DEFAULT_MAX_FRAME,
            maxControlFrameBytes: Int = maxFrameBytes,
            allowedPurposes: Set<String> = DEFAULT_ALLOWED_PURPOSES,
        ): SecureChannel {
            // A hello carrying signed-handshake fields (`auth`/`sig`) is rejected before the rider
            // lookup. The parser ignores unknown keys, so the raw JSON members are checked first.
            val responderHelloText = readJson(stream).decodeToString()
            // Parsed as a raw object first, because the typed decode below drops unknown keys such
            // as auth or sig.
            val rootObject = json.parseToJsonElement(responderHelloText).jsonObject
            // Rejects a hello that carries a non-null auth or sig, whatever the value; a key
            // present with an explicit null passes.
            if (rootObject.any { it.key in listOf("auth", "sig") && it.value !is JsonNull }) {
                throw HandshakeException("unsupported auth")
            }
            val client = json.decodeFromString(ClientHello.serializer(), responderHelloText)
            // A null lookup ends the handshake before any MAC work.
            val ltk = ltkLookup(client.riderId)
                ?: throw HandshakeException("unknown rider")
            val clientMac = client.mac ?: throw HandshakeException("missing client mac")
            val clientTranscript = CanonicalJson.encodeBytes(
                json.encodeToJsonElement(ClientHello.serializer(), client.copy(mac = null)))
            // Rebuilds the exact bytes that connect MACed, with mac cleared and the canonical
            // encoding applied.
            val expectedClient = Crypto.hmacSha256(
                ltk,
                HS_LABEL.encodeToByteArray(),
                clientTranscript,
            )
            val providedClient = clientMac.fromBase64()
            // The MAC is checked before the camera and purpose checks, so those checks only act on
            // authenticated values.
            if (!Crypto.constantTimeEquals(expectedClient, providedClient)) {
                throw HandshakeException("client authentication failed")
            }
            // The authenticated camera id must name this camera.
            if (client.cameraId != cameraId) {
                throw HandshakeException("wrong camera")
            }
            // The purpose is part of the MACed hello; it must be known and allowed.
            if (!StreamPurpose.isKnownFor(client.purpose, allowedPurposes)) {
                throw HandshakeException("unknown purpose")
            }
            // The responder's key pair and nonce are generated only after the client has been
            // authenticated.
            val eph = Crypto.generateP256KeyPair()
            val nc = Crypto.randomBytes(16)
            val hello = ServerHello(
                cameraId, client.riderId, Crypto.encodePublicKey(eph).toBase64(),
                nc.toBase64())
            val serverTranscript = CanonicalJson.encodeBytes(
                json.encodeToJsonElement(ServerHello.serializer(), hello))
            // Echoing the client nonce into the reply MAC binds this reply to that hello.
            val nr = client.nonce.fromBase64()
            val serverMac = Crypto.hmacSha256(
                ltk,
                HS_LABEL.encodeToByteArray(),
                nr,
                serverTranscript,
            ).toBase64()
            val helloWithMac = hello.copy(mac = serverMac)
            writeJson(stream, json.encodeToString(ServerHello.serializer(), helloWithMac).encodeToByteArray())

            // Derives the same 64 bytes as connect, because the IKM, the nonce-ordered salt and
            // the info match.
            val shared = Crypto.ecdh(eph, client.ephPub.fromBase64())
            val keys = Crypto.hkdfSha256(
                shared + ltk,
                nr + nc,
                DATA_INFO.encodeToByteArray(),
                64,
            )
            // The declared (mutually-authenticated) purpose governs the inbound frame limit.
            val inboundMax = if (client.purpose == PURPOSE_CONTROL) {
                // With the default 4,259,840-byte limit and a control limit of 65,536 bytes,
                // control records above 65,552 ciphertext bytes are refused. The limit applies
                // only to frames this responder receives.
                minOf(maxFrameBytes, maxControlFrameBytes)
            } else {
                maxFrameBytes
            }
            // The key halves and direction prefixes are swapped relative to connect, so each end's
            // send key is the other end's receive key.
            return SecureChannel(
                stream, keys.copyOfRange(32, 64), keys.copyOfRange(0, 32),
                DIR_C2R, DIR_R2C, client.riderId, inboundMax, client.purpose)
        }

    }
}
