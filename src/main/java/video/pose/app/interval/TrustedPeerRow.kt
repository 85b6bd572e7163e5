package video.pose.app.interval

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per peer, because peerDeviceId is the primary key. A new row is unrevoked and unretired,
 * with no pending or tombstoned proof and provenance "legacy", unless the caller sets these.
 * Pinned column names keep the stored schema if the property is renamed.
 */
@Entity(tableName = "trusted_peers")
public data class TrustedPeerRow(
    /** Device identity of the peer. */
    @PrimaryKey public val peerDeviceId: String,
    /** The peer's X.509 SubjectPublicKeyInfo as base64. */
    @ColumnInfo(name = "peerPublicSpkiBase64") public val peerPublicSpkiBase64: String,
    /** Pairing LTK in wrapped form. */
    public val ltkWrapped: String,
    /** Platform reported by the peer. */
    public val peerPlatform: String,
    /** Display name of the peer. */
    public val displayName: String,
    /** Identifier of the pairing exchange that created this row. */
    public val exchangeId: String,
    /** Time of pairing. */
    public val pairedAt: Long,
    /** Set when peer is revoked; null otherwise. */
    public val revokedAt: Long? = null,
    /** Whether a rendezvous presence proof PUT is still pending for this peer. */
    public val proofPutPending: Boolean = false,
    /** Marker for how this row entered trusted_peers; `"legacy"` by default. */
    public val provenance: String = "legacy",
    /** Set when the peer is retired; null otherwise. */
    public val retiredAt: Long? = null,
    /** Reason tag for a retire or revocation; null when none was recorded. */
    public val retireReason: String? = null,
    /** Whether the peer's rendezvous presence proof has been tombstoned. */
    @ColumnInfo(name = "proofTombstoned")
    public val proofTombstoned: Boolean = false,
)
