package video.pose.app.account
