package video.pose.core.interval

/**
 * Session ids bound to the device that minted them:
 *
 * `s2:<nonce, 22 chars>:<owner device id>`
 *
 * The nonce is 16 bytes in base64url without padding; only its canonical spelling is
 * accepted.
 */
object SessionIds {
    const val PREFIX = "s2:"

    const val NONCE_BYTES = 16

    const val NONCE_CHARS = 22

    const val MAX_OWNER_CHARS = 38

    /** base64url alphabet. */
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    /** The nonce's last char carries 2 data bits and 4 zero pad bits, so only these are canonical. */
    private const val LAST_CHARS = "AQgw"

    fun isOwnerBound(sessionId: String): Boolean = ownerOf(sessionId) != null

    /** The minting device, or `null` when [sessionId] is not a well-formed `s2:` id with a
     * canonical nonce and a valid owner of at most [MAX_OWNER_CHARS] chars. */
    fun ownerOf(sessionId: String): String? {
        val ownerStart = PREFIX.length + NONCE_CHARS + 1
        // ownerStart is 3 + 22 + 1 = 26; the 64-char cap leaves 38 for the owner, and at least one
        // owner char is required.
        if (sessionId.length <= ownerStart || sessionId.length > 64) return null
        if (!sessionId.startsWith(PREFIX)) return null
        if (sessionId[ownerStart - 1] != ':') return null
        val nonceText = sessionId.substring(PREFIX.length, PREFIX.length + NONCE_CHARS)
        // Cheap rejects before decoding; the round trip below still decides canonical form.
        if (nonceText.any { it !in ALPHABET } || nonceText.last() !in LAST_CHARS) return null
        // Only the canonical spelling of the nonce is accepted.
        val decoded = decodeNonce(nonceText) ?: return null
        if (encodeNonce(decoded) != nonceText) return null
        val owner = sessionId.substring(ownerStart)
        return owner.takeIf { it.length <= MAX_OWNER_CHARS && V2Ids.isValidId(it) }
    }

    /** A fresh id owned by [ownerDeviceId], built from a [NONCE_BYTES]-byte [nonce]. */
    fun mint(ownerDeviceId: String, nonce: ByteArray): String {
        require(nonce.size == NONCE_BYTES) { "a session nonce is $NONCE_BYTES bytes" }
        val id = PREFIX + encodeNonce(nonce) + ":" + ownerDeviceId
        // Every minted id parses back to its owner, so an owner ownerOf would refuse is rejected
        // here.
        require(ownerOf(id) == ownerDeviceId) { "not a valid session owner: $ownerDeviceId" }
        return id
    }

    /** Packs 16 bytes into 22 chars: 21×6 bits + the final 2 bits padded with zeros to 6. */
    private fun encodeNonce(nonce: ByteArray): String {
        val out = StringBuilder(NONCE_CHARS)
        var buffer = 0
        var bits = 0
        for (b in nonce) {
            // The mask stops sign extension of negative bytes; bits shifted out of the Int are
            // never read again.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 6) {
                bits -= 6
                out.append(ALPHABET[(buffer shr bits) and 0x3F])
            }
        }
        // 16 bytes are 128 bits: 21 chars take 126, the last 2 are shifted up by 4 into the 22nd.
        if (bits > 0) out.append(ALPHABET[(buffer shl (6 - bits)) and 0x3F])
        return out.toString()
    }

    private fun decodeNonce(text: String): ByteArray? {
        val out = ByteArray(NONCE_BYTES)
        var count = 0
        var buffer = 0
        var bits = 0
        for (c in text) {
            // Every char has passed the ALPHABET check in ownerOf, so indexOf never returns -1
            // here.
            buffer = (buffer shl 6) or ALPHABET.indexOf(c)
            bits += 6
            if (bits >= 8) {
                bits -= 8
                if (count >= out.size) return null
                out[count++] = (buffer shr bits).toByte()
            }
        }
        // 22 chars carry 132 bits, which is 16 bytes plus 4 pad bits that are dropped.
        return if (count == NONCE_BYTES) out else null
    }
}
