package video.pose.app.album.annotation

interface AnnotationAudioFocusLease {
    fun abandon()
}
