// Stand-in for the Agora RTM 2 SDK (io.agora.rtm), which no registry serves: only the members
// video.pose.app calls, delivering messages between the clients of this process (see RtmClient).
package io.agora.rtm

class RtmConstants {
    enum class RtmLogLevel { NONE, INFO, WARN, ERROR, FATAL }

    enum class RtmLinkState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, SUSPENDED, FAILED }

    enum class RtmChannelType { NONE, MESSAGE, STREAM, USER }
}
