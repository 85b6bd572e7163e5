package video.pose.core.crypto

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's primitives on the platform's own providers: P-256 ECDSA (DER signatures over SHA-256)
 * and ECDH, SHA-256, HMAC-SHA256, HKDF-SHA256 (RFC 5869) and AES-256-GCM with a 16-byte tag.
 */
object Crypto {
    private val random = SecureRandom()
    private val p256: ECParameterSpec = AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun sha256Stream(): Sha256Stream = Sha256Stream()

    /** HMAC-SHA256 of the parts in order. An empty key equals the all-zero key of RFC 2104. */
    fun hmacSha256(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
        for (p in parts) mac.update(p)
        return mac.doFinal()
    }

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        require(length in 0..255 * 32) { "HKDF length $length" }
        val prk = hmacSha256(salt, ikm)
        val out = ByteArray(length)
        var t = ByteArray(0)
        var done = 0
        var i = 1
        while (done < length) {
            t = hmacSha256(prk, t, info, byteArrayOf(i++.toByte()))
            val n = minOf(t.size, length - done)
            t.copyInto(out, done, 0, n)
            done += n
        }
        return out
    }

    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

    fun generateP256KeyPair(): P256KeyPair {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(p256, random) }.generateKeyPair()
        return P256KeyPair(kp.public.encoded, kp.private.encoded)
    }

    /** Parses a P-256 SPKI and returns its canonical encoding; throws when it is not one. */
    fun decodePublicKey(spki: ByteArray): ByteArray = publicKey(spki).encoded

    fun encodePublicKey(keyPair: P256KeyPair): ByteArray = decodePublicKey(keyPair.publicSpki)

    fun signP256(privatePkcs8: ByteArray, message: ByteArray): ByteArray {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privatePkcs8))
        return Signature.getInstance("SHA256withECDSA").run { initSign(key); update(message); sign() }
    }

    /** False when [signature] doesn't verify or isn't a DER ECDSA signature; throws on a bad key. */
    fun verifyP256(publicSpki: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        val s = Signature.getInstance("SHA256withECDSA").apply { initVerify(publicKey(publicSpki)); update(message) }
        return try { s.verify(signature) } catch (_: SignatureException) { false }
    }

    /** The raw ECDH shared secret (32 bytes) of our private key and the peer's SPKI. */
    fun ecdh(own: P256KeyPair, peerSpki: ByteArray): ByteArray {
        val priv = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(own.privatePkcs8))
        return KeyAgreement.getInstance("ECDH").run { init(priv); doPhase(publicKey(peerSpki), true); generateSecret() }
    }

    /** AES-GCM: returns ciphertext followed by the 16-byte tag. */
    fun aesGcmEncrypt(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plaintext)

    /** Throws (AEADBadTagException) when the tag, key, nonce or [aad] doesn't match. */
    fun aesGcmDecrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ciphertext)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    private fun publicKey(spki: ByteArray): ECPublicKey {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        require(key.params.curve == p256.curve) { "not a P-256 key" }
        return key
    }
}
