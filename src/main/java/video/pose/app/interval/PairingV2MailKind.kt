/*
 * Two kinds of pairing mail: a request or a response.
 */
package video.pose.app.interval

enum class PairingV2MailKind { REQUEST, RESPONSE }
