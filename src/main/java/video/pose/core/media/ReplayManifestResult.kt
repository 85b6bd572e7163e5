package video.pose.core.media

/** 매니페스트 페이지 요청의 결과. */
sealed interface ReplayManifestResult {
    /**
     * Only this outcome carries a page; every other case leaves the caller without one.
     */
    data class Page(val page: ReplayManifestPage) : ReplayManifestResult
    /** 거절된 응답. [status]는 상태 코드, [code]는 에러 코드(없으면 null). */
    data class Refused(val status: Int, val code: String?) : ReplayManifestResult
    data object Invalid : ReplayManifestResult
    /** 응답을 받지 못함. [reason]은 실패 사유. */
    data class Unreachable(val reason: String) : ReplayManifestResult
}
