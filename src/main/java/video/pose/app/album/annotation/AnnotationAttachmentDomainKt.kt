package video.pose.app.album.annotation
