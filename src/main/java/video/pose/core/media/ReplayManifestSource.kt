package video.pose.core.media

/** 매니페스트 페이지 한 장을 받아 오는 경계. */
interface ReplayManifestSource {
    /**
     * Fetches one page of the run's manifest that comes after [after].
     */
    suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult
}
