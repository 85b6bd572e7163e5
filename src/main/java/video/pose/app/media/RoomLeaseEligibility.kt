/*
 * Answers lease eligibility for media paths: every path must have an indexed state of SEALED or
 * VERIFIED.
 */
package video.pose.app.media

import video.pose.app.interval.PoseV2Database

class RoomLeaseEligibility internal constructor(private val db: () -> PoseV2Database) : ManagedMediaLeases.Eligibility {
    override suspend fun readable(paths: Set<String>): Boolean {
        val dao = db().mediaIndexDao(); val states = HashMap<String, String>()
        // 1,200 paths run three queries: 500, 500, 200.
        paths.chunked(MAX_SQL_PATHS).forEach { chunk -> dao.pathStates(chunk).forEach { states[it.relativePath] = it.state } }
        // Unindexed paths fail; an empty set passes.
        return paths.all { states[it] == "SEALED" || states[it] == "VERIFIED" }
    }
    private companion object {
        // Upper bound on paths passed to a single state query.
        const val MAX_SQL_PATHS = 500
    }
}
