package video.pose.app.ui.album.player.comments

/**
 * 댓글 작성(add/edit)의 결과.
 */
sealed interface CommentWrite {
    /** 작성 성공. */
    data class Ok(val ref: ThreadRef?) : CommentWrite

    /** 전송 진행 중(pending) — 성공도 에러도 아님. */
    data object Pending : CommentWrite

    /** 충돌 — 그 사이 다른 변경이 있었음(현재 본문 포함). */
    data class Conflict(val currentText: String?) : CommentWrite

    /** 현재 화면 각도와 댓글 `cameraId` 불일치 — write 금지. */
    data class AngleMismatch(val cameraId: String) : CommentWrite

    /** 사용자 입력 오류. */
    data object Invalid : CommentWrite

    /** 미지원 작성 시도. */
    data object Unsupported : CommentWrite
}
