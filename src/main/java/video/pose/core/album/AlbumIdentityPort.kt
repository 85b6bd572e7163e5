package video.pose.core.album

/**
 * Identity the Album screen depends on: this install's device identity.
 */
interface AlbumIdentityPort {
    /**
     * Null means no device identity is available for this install.
     */
    suspend fun installed(): String?
}
