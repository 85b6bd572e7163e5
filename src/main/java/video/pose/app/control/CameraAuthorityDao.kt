/*
 * Defines Room data access for per-owner camera control state: authority bindings, issued run
 * authorities, roster groups and roster members. Every query is scoped by captainEndpoint, so one
 * owner never reads another's rows. Roster groups are upserted with REPLACE. Bindings, run
 * authorities and members use plain inserts, which fail on a key conflict.
 */
package video.pose.app.control

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface CameraAuthorityDao {
	/**
	 * Uses Room's default ABORT strategy, so a row colliding with an existing key makes the whole
	 * call fail.
	 */
	@Insert
	suspend fun insertBindings(rows: List<ControlAuthorityBindingRow>)

	/**
	 * DISTINCT collapses a group bound in several rows to one id.
	 */
	@Query("SELECT DISTINCT groupId FROM control_authority_bindings WHERE captainEndpoint = :owner")
	suspend fun boundGroups(owner: String): List<String>

	/**
	 * Sorting by cameraId after orderIndex keeps the order stable when orderIndex values tie.
	 */
	@Query(
		"""
		SELECT * FROM control_authority_bindings
		WHERE captainEndpoint = :owner AND boundSessionId = :sessionId
		ORDER BY orderIndex, cameraId
		""",
	)
	suspend fun bindings(
		owner: String,
		sessionId: String,
	): List<ControlAuthorityBindingRow>

	@Insert
	suspend fun insertRunAuthority(row: CameraRunAuthorityRow)

	// Every issued lifecycle of one issuer in one session.
	@Query(
		"""
		SELECT * FROM control_run_authorities
		WHERE captainEndpoint = :owner AND issuerId = :issuer AND sessionId = :sessionId
		""",
	)
	suspend fun runAuthorities(
		owner: String,
		issuer: String,
		sessionId: String,
	): List<CameraRunAuthorityRow>

	// Every issued lifecycle of one owner, across sessions and issuers.
	@Query("SELECT * FROM control_run_authorities WHERE captainEndpoint = :owner")
	suspend fun runAuthorities(owner: String): List<CameraRunAuthorityRow>

	@Query(
		"""
		SELECT * FROM control_run_authorities
		WHERE captainEndpoint = :owner
			AND cameraId = :cameraId
			AND sessionId = :sessionId
			AND runId = :runId
		""",
	)
	/**
	 * Returns null when no row matches all four keys.
	 */
	suspend fun runAuthority(
		owner: String,
		cameraId: String,
		sessionId: String,
		runId: String,
	): CameraRunAuthorityRow?

	@Insert(onConflict = OnConflictStrategy.REPLACE)
	suspend fun putRosterGroup(row: CameraRosterGroupRow)

	@Query(
		"""
		SELECT * FROM control_roster_groups
		WHERE captainEndpoint = :owner AND groupId = :groupId
		""",
	)
	/**
	 * Null when this owner has no group with that id.
	 */
	suspend fun rosterGroup(
		owner: String,
		groupId: String,
	): CameraRosterGroupRow?

	@Query("SELECT * FROM control_roster_groups WHERE captainEndpoint = :owner")
	suspend fun rosterGroups(owner: String): List<CameraRosterGroupRow>

	@Insert
	suspend fun insertRosterMembers(rows: List<CameraRosterMemberRow>)

	@Query(
		"""
		SELECT * FROM control_roster_members
		WHERE captainEndpoint = :owner AND groupId = :groupId
		ORDER BY cameraId
		""",
	)
	suspend fun rosterMembers(
		owner: String,
		groupId: String,
	): List<CameraRosterMemberRow>

	@Query("SELECT * FROM control_roster_members WHERE captainEndpoint = :owner")
	suspend fun rosterMembers(owner: String): List<CameraRosterMemberRow>

	/**
	 * Returns how many rows were removed, zero when the group had no members.
	 */
	@Query("DELETE FROM control_roster_members WHERE captainEndpoint = :owner AND groupId = :groupId")
	suspend fun deleteRosterMembers(
		owner: String,
		groupId: String,
	): Int
}
