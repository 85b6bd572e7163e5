package video.pose.app.nearby.aware
