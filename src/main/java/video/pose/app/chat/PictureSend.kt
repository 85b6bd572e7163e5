package video.pose.app.chat

/** 단일 사진 송신 결과. */
enum class PictureSend {
    SENT,
    TOO_LARGE,
    FAILED,
    UNBOUND,
}
