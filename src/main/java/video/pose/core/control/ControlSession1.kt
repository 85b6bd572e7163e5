package video.pose.core.control
