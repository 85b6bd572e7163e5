/* Stand-in for RootEncoder (not served here): socket implementations; only plain Java sockets. */
package com.pedro.common.socket.base

enum class SocketType { JAVA }
