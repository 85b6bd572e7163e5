package video.pose.app.calls

/** То, что UI видео рисует в сцене звонка. */
data class VideoUi(
    /** Разрешения на камеру/демонстрацию. */
    val flags: VideoFlags = VideoFlags(),
    /** Состояние своей камеры. */
    val camera: CameraState = CameraState.OFF,
    /** Видео других участников. */
    val remote: List<RemoteVideo> = emptyList(),
    /** Демонстрация экрана: моя / чужая / её нет. */
    val screen: ScreenUi = ScreenUi.None,
    /** Имя того, у кого просят забрать демонстрацию. */
    val takeoverFrom: String? = null,
    /** Связь слабая. */
    val slow: Boolean = false,
    /** Идёт запись звонка. */
    val recording: Boolean = false,
    /** Моя камера сейчас фронтальная. */
    val cameraFront: Boolean = true,
    /** Экономия трафика. */
    val dataSaver: Boolean = false,
) {
    /** Видео конкретного участника по uid или null, чтобы рисовать его аватаром. */
    fun videoOf(uid: Long?): RemoteVideo? = uid?.let { u -> remote.find { it.uid.toLong() == u } }

    /**
     * True for any entry in remote, whatever its contents; anyVideo also counts it.
     */
    val anyRemoteVideo: Boolean get() = remote.isNotEmpty()
    /**
     * Only my own share counts; another participant's share leaves this false but still makes
     * anyVideo true.
     */
    val sharing: Boolean get() = screen is ScreenUi.Mine

    /** Хоть какое-то видео на экране. */
    val anyVideo: Boolean get() = camera == CameraState.ON || anyRemoteVideo || screen !is ScreenUi.None
}
