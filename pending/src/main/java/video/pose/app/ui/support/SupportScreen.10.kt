package video.pose.app.ui.support
