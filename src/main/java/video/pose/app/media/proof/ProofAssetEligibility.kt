package video.pose.app.media.proof

import video.pose.core.media.AssetKind
import video.pose.core.media.AssetState
import video.pose.core.media.SealedAsset
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.assetIdFor

/**
 * The proof app's asset-handoff predicates:
 *
 *  - **Playable** — for a live-track switch, the frozen-init segment plus the parts that chain to it.
 *  - **Syncable** — which assets may be synced, with the excluded ones counted per reason.
 */
object ProofAssetEligibility {

  /** Reasons an asset is excluded from the syncable set. */
  const val STAGED = "staged"
  /**
   * Each excluded asset is counted under exactly one of these reasons. When several apply,
   * syncable picks them in this order: staged, evicted, no frozen track, init, dependency.
   */
  const val NO_FROZEN_TRACK = "no_frozen_track"
  const val INIT_UNAVAILABLE = "init_unavailable"
  const val DEPENDENCY_UNAVAILABLE = "dependency_unavailable"
  const val EVICTED = "evicted"

  /** The bytes are on disk: sealed or verified. Evicted is not. */
  fun hasBytes(a: SealedAsset): Boolean = a.state == AssetState.SEALED || a.state == AssetState.VERIFIED

  /** The track's init asset, or null. Only a track whose initAssetId is the rendition-less
   * id for its stream and track has a frozen init. */
  fun frozenInit(track: TrackDescriptor, assets: List<SealedAsset>): SealedAsset? {
    // Any other initAssetId means there is no frozen init, even when a matching INIT asset is
    // present.
    val frozen = track.initAssetId == assetIdFor(track.streamId, track.trackId, null)
    return if (!frozen) null
    else assets.firstOrNull { it.assetId == track.initAssetId && it.kind == AssetKind.INIT &&
        it.streamId == track.streamId && it.trackId == track.trackId }
  }

  /**
   * The playable set, as two pieces: the frozen track's init asset (or null) and the parts of
   * that track, in sequence order, that chain to it.
   */
  class Playable(val init: SealedAsset?, val parts: List<SealedAsset>)

  fun playable(track: TrackDescriptor?, assets: List<SealedAsset>): Playable {
    if (track == null) return Playable(init = null, parts = emptyList())
    // Without a frozen init that still has its bytes, nothing is playable.
    val init = frozenInit(track, assets)?.takeIf { hasBytes(it) }
        ?: return Playable(init = null, parts = emptyList())
    val parts = mutableListOf<SealedAsset>()
    /**
     * Parts without a sequence are never playable. sortedBy is stable, so parts with equal
     * sequences keep their input order.
     */
    val ordered = assets.filter { it.kind == AssetKind.PART && it.streamId == init.streamId &&
        it.trackId == init.trackId && it.partSequence != null }.sortedBy { it.partSequence }
    for (a in ordered) {
      val seq = a.partSequence!!
      // A staged part stops the whole scan, while an evicted one is only skipped. Either way the
      // gap breaks the chain for parts that depend across it.
      if (a.state == AssetState.STAGED) break       // nothing after a staged part is playable
      if (!hasBytes(a)) continue                    // evicted -> skipped
      val dep = a.dependencyStartPart ?: continue   // no dependency declared -> cannot place in the chain
      // Example: parts 1, 2 and 3, each with dependency 1, are all kept. If 2 is evicted, 3 is
      // dropped because the last kept part is 1, not 2. A later part 4 with dependency 4 starts a
      // new chain.
      val lastInChain = parts.lastOrNull()
      // Kept if independent, or if it continues the chain of the previously kept part.
      val chains = dep == seq || (lastInChain != null && lastInChain.partSequence == seq - 1 &&
          lastInChain.dependencyStartPart == dep)
      if (chains) parts += a
      // else: the chain is broken; its continuation parts are dropped too, until the next
      // independent part re-anchors it.
    }
    return Playable(init, parts)
  }

  class Syncable(val assets: List<SealedAsset>, val excluded: Map<String, Int>)

  /**
   * The syncable set for [tracks]: staged, evicted and unanchored assets and unsatisfied
   * dependency chains are excluded and counted per reason. Dependencies are looked up only among
   * the published parts of the candidate's own stream and track.
   */
  fun syncable(tracks: List<TrackDescriptor>, assets: List<SealedAsset>): Syncable {
    val counts = mutableMapOf<String, Int>()
    fun hit(rule: String) { counts[rule] = (counts[rule] ?: 0) + 1 }
    // Published parts, keyed by stream, track and sequence.
    val published = assets.asSequence()
        .filter { it.kind == AssetKind.PART && it.state != AssetState.STAGED && it.partSequence != null }
        .map { Triple(it.streamId, it.trackId, it.partSequence!!) }.toHashSet()
    /**
     * Published excludes only staged parts, so an evicted part still satisfies a dependency here.
     */
    val eligible = mutableListOf<SealedAsset>()
    for (a in assets) {
      val byStaged = if (a.state == AssetState.STAGED) STAGED else null
      val byBytes = if (a.state != AssetState.STAGED && !hasBytes(a)) EVICTED else null
      val track = if (byStaged != null || byBytes != null) null
      else tracks.firstOrNull { it.streamId == a.streamId && it.trackId == a.trackId }
      // The frozen init of this asset's track.
      val frozen = if (byStaged != null || byBytes != null) null else track?.let { frozenInit(it, assets) }
      // Example: sequence 5 with dependency 3 needs parts 3, 4 and 5 of the same stream and track
      // in published, its own entry included.
      val seq = a.partSequence
      val dep = a.dependencyStartPart
      val reason = byStaged ?: byBytes ?: when {
        track == null -> NO_FROZEN_TRACK
        // Only a missing or staged init excludes the asset; an evicted init still counts as
        // present here.
        frozen == null || frozen.state == AssetState.STAGED -> INIT_UNAVAILABLE
        // An INIT asset is eligible only when it is the track's frozen init itself.
        a.kind == AssetKind.INIT -> if (a.assetId == frozen.assetId) null else INIT_UNAVAILABLE
        seq == null || dep == null -> DEPENDENCY_UNAVAILABLE   // no declared dependency -> not uploadable
        // The dependency must start between 1 and the part's own sequence; 0 or a later start is
        // rejected.
        dep !in 1..seq -> DEPENDENCY_UNAVAILABLE
        (dep..seq).all { Triple(a.streamId, a.trackId, it) in published } -> null
        else -> DEPENDENCY_UNAVAILABLE
      }
      if (reason != null) hit(reason) else eligible += a
    }
    /**
     * The map holds only reasons that occurred, so a missing key means zero. Eligible assets keep
     * their input order.
     */
    return Syncable(eligible, counts)
  }

}
