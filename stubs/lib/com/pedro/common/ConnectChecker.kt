/*
 * Stand-in for RootEncoder (not served here): the connection listener of the stream clients,
 * with only the callbacks the app implements.
 */
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
