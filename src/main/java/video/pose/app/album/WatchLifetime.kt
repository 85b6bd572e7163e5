package video.pose.app.album

/** A watch group's lifetime, identified by its generation, owner, account and account epoch. */
data class WatchLifetime(
    val group: String,
    val generation: Long,
    val owner: String,
    val account: String,
    val accountEpoch: Long,
)
