package video.pose.app.album

import video.pose.app.interval.PoseV2Database
import video.pose.app.speech.SpeechPrincipal

class RunMarksSync(
    private val db: PoseV2Database,
    /** 上传 run 归属的 owner。 */
    private val owner: String,
    /** 读当前账号。 */
    private val currentPrincipal: () -> SpeechPrincipal,
    /** 读当前凭据代数：与 principal 一起判断凭据域是否未变。 */
    private val readGeneration: () -> Long,
    private val auth: AuthApi,
    private val pullCap: Int = ACCOUNT_ALBUM_PULL_CAP,
    private val pageSize: Int = ACCOUNT_ALBUM_PAGE_SIZE,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** 校验当前账号与凭据代数仍是给定的值。 */
    private fun sendGuardedCurrent(p: SpeechPrincipal, generation: Long): Boolean =
        currentPrincipal() == p && readGeneration() == generation

    /** 该项对应的 run 是否已在 lifecycle 行中 terminal（PURGED/EXPIRED 且属本人 rider）；无行时为 false。 */
    private suspend fun finallyDeletedHere(item: RunMarkItem): Boolean =
        db.albumDao().lifecycle(owner, item.sessionId, item.runId)?.let {
            // Both conditions must hold: a PURGED or EXPIRED row recorded for another rider does
            // not count as deleted here.
            it.state in setOf("PURGED", "EXPIRED") && it.recordedRider(owner) == item.riderId
        } ?: false

    /**
     * Returning Nothing lets the call stand where any type is expected, and the given exception is
     * thrown unchanged.
     */
    private fun <T : Throwable> rethrow(e: T): Nothing = throw e

    private class PrincipalChanged : RuntimeException()

    enum class Pass { UNREACHABLE, DONE, MORE }

    companion object
}
