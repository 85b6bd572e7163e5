/*
 * Enumerates resource kinds, each paired with the plural string used as its wire name.
 */
package video.pose.app.lab.aware

enum class Res(val wire: String) {
    ATTACH_SESSION("attach_sessions"),
    DISCOVERY_SESSION("discovery_sessions"),
    CALLBACK("callbacks"),
    NETWORK_REQUEST("network_requests"),
    SOCKET("sockets"),
    SERVER_SOCKET("server_sockets"),
    ;
}
