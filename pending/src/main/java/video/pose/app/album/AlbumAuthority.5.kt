package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import video.pose.core.album.ManifestCheckAdmission
import video.pose.core.album.AlbumRunId
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

class AlbumAuthority(
  val owner: String,
  private val repository: RiderAlbumRepository,
  private val scope: CoroutineScope,
) {
  /**
   * Generation 0 marks a refused admission.
   */
  class Asked(val result: ReplayManifestResult, val generation: Long)

  /**
   * Begins a manifest check for [run], fetches the page after [after] and records the outcome.
   * A refused admission answers with an unreachable result and generation 0.
   */
  suspend fun manifest(
    source: ReplayManifestSource,
    run: ReplayRun,
    exchangeId: String,
    after: String?,
  ): Asked {
    /**
     * Keyed by this authority's owner; run.owner goes to the admission check separately.
     */
    val id = AlbumRunId(owner, run.key.sessionId, run.key.runId)
    val token = when (val admission = repository.beginManifestCheck(id, run.owner, exchangeId)) {
      is ManifestCheckAdmission.Admitted -> admission.token
      is ManifestCheckAdmission.Refused ->
        return Asked(ReplayManifestResult.Unreachable("not_admitted_${admission.reason.name.lowercase()}"), 0)
    }
    /**
     * Stays the recorded outcome if page throws or is cancelled; the exception still propagates
     * after the finally block.
     */
    var result: ReplayManifestResult = ReplayManifestResult.Unreachable("cancelled")
    try {
      result = source.page(run, after)
    } finally {
      // Record and close the check even when the fetch failed or was cancelled.
      withContext(NonCancellable) {
        learned(run, result, exchangeId)
        repository.completeManifestCheck(token, result.outcome())
        // Only a page or a refusal counts as answered; unreachable outcomes are recorded but not
        // marked.
        if (result is ReplayManifestResult.Page || result is ReplayManifestResult.Refused) answered(run)
      }
    }
    return Asked(result, token.generation)
  }
}
