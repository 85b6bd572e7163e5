package video.pose.app.calls

/**
 * Действия видео-слоя от UI наверх. [onCamera] — панельная кнопка камеры. [onCameraControl] — настройка камеры
 * (id, значение, шаг). [onStartShare]/[onStopShare]/[onTakeover]/[onCancelTakeover] — действия демонстрации.
 */
data class VideoActions(
    val onCamera: (Boolean) -> Unit = {},
    val onSwitchCamera: () -> Unit = {},
    val onCameraControl: (id: Int, value: Float, step: Float) -> Unit = { _, _, _ -> },
    val onCameraPermission: () -> Unit = {},
    val onStartShare: () -> Unit = {},
    val onStopShare: () -> Unit = {},
    val onTakeover: () -> Unit = {},
    val onCancelTakeover: () -> Unit = {},
)
