package video.pose.core.store

interface DeviceIdentityStore {
    /**
     * Returns this device's identity (public key as SubjectPublicKeyInfo, private key as PKCS#8).
     */
    suspend fun identity(): DeviceIdentity

    /**
     * Key strings must use the encodings identity() documents: SubjectPublicKeyInfo and PKCS#8.
     */
    suspend fun saveIdentity(identity: DeviceIdentity)
}
