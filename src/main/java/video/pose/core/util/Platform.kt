package video.pose.core.util
