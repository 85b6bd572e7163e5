package video.pose.app.album

/**
 * What [WatchRoom] shows: the session's phase, this device's role in it, the room's epochs,
 * revision, scene ([target]), navigation, content status and the synchronized-playback view.
 * [ended] names why the last session ended ("left", "ended", a local reason...).
 */
data class WatchRoomView(
    val phase: WatchPhase = WatchPhase.IDLE,
    val role: WatchRole? = null,
    val id: String? = null,
    val group: String? = null,
    val generation: Long = 0L,
    val leader: String? = null,
    val presenterEpoch: Long = 0L,
    val contentEpoch: Long = 0L,
    val rev: Long = 0L,
    val target: WatchScene? = null,
    val nav: WatchNav? = null,
    val content: WatchContentStatus = WatchContentStatus.EMPTY,
    val away: Boolean = false,
    val sync: SyncView = SyncView(),
    val claimPending: Boolean = false,
    val editNonce: Long = 0L,
    val ended: String? = null,
    /** Bumped each time this device begins following a room, so a new follow is told from the last one applied. */
    val followNonce: Long = 0L,
) {
    /** This instance holds a session (being set up, live or suspended). */
    val owns: Boolean get() = phase != WatchPhase.IDLE && phase != WatchPhase.ENDED

    val presenting: Boolean get() = phase == WatchPhase.LIVE && role == WatchRole.PRESENTER

    val following: Boolean get() = phase == WatchPhase.LIVE && role == WatchRole.FOLLOWER

    /** The scene the room shows. */
    val scene: WatchScene? get() = target
}
