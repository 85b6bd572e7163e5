package video.pose.app.media.originals

import java.util.Base64

import video.pose.core.crypto.P256KeyPair

/** The persisted enrollment: identity (+keypair), origin and credential. */
class OriginalsRecord(
    val kind: String,
    val deviceId: String,
    val publicSpkiBase64: String,
    val privatePkcs8Base64: String,
    val origin: String?,
    val credential: String?,
    /** The persisted enrollment block state; null when there is none. */
    val enrollmentBlocked: String?,
    /** Which control protocol enrolled this record; may be null. */
    val controlProtocol: String? = null,
) {
    /** Shows kind, device id, origin and block state, never the key material; the credential is redacted. */
    override fun toString(): String =
        "OriginalsRecord(kind=$kind, deviceId=$deviceId, origin=$origin, " +
            "credential=${if (credential == null) "none" else "<redacted>"}, " +
            "enrollmentBlocked=$enrollmentBlocked)"

    /** Compares all stored fields. */
    fun sameLogicalAs(other: OriginalsRecord): Boolean =
        kind == other.kind &&
            deviceId == other.deviceId &&
            publicSpkiBase64 == other.publicSpkiBase64 &&
            privatePkcs8Base64 == other.privatePkcs8Base64 &&
            origin == other.origin &&
            credential == other.credential &&
            enrollmentBlocked == other.enrollmentBlocked &&
            controlProtocol == other.controlProtocol

    /**
     * Each access decodes both strings again and builds a fresh pair, so repeated reads never
     * share arrays. Malformed Base64 in either field throws IllegalArgumentException here rather
     * than when the record is built, so a record can be constructed, printed and compared even
     * when its key material cannot be decoded.
     */
    val keyPair: P256KeyPair
        get() = P256KeyPair(
            Base64.getDecoder().decode(publicSpkiBase64),
            Base64.getDecoder().decode(privatePkcs8Base64),
        )

    /**
     * Copies the record with a new origin, credential or block state; identity, keys and control
     * protocol are kept.
     */
    internal fun copy(
        origin: String? = this.origin,
        credential: String? = this.credential,
        enrollmentBlocked: String? = this.enrollmentBlocked,
    ): OriginalsRecord = OriginalsRecord(
        kind, deviceId, publicSpkiBase64, privatePkcs8Base64, origin, credential, enrollmentBlocked, controlProtocol,
    )
}
