package video.pose.app.summary

/** The summary chat protocol version this client speaks. */
const val SUMMARY_CHAT_VERSION = "summary-chat-v1"
