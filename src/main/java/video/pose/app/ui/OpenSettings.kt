package video.pose.app.ui

// Opens the Settings screen.
private fun openSettings(setScreen: (Screen) -> Unit) {
    setScreen(Screen.SETTINGS)
}
