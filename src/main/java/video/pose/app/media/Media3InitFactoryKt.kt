package video.pose.app.media
