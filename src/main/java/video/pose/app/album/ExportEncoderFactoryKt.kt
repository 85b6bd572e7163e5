package video.pose.app.album
