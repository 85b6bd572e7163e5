package video.pose.app.account

private suspend fun phoneReset5(): Boolean {
    return true
}
