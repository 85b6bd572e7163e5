package video.pose.app.backup
