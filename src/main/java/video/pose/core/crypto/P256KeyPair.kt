package video.pose.core.crypto

/** A P-256 key pair as its encodings: X.509 SubjectPublicKeyInfo and PKCS#8. */
class P256KeyPair(val publicSpki: ByteArray, val privatePkcs8: ByteArray)
