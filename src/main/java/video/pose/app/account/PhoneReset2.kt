package video.pose.app.account

private suspend fun phoneReset2(): Int = 0
