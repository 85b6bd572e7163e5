/*
 * Pairs a version number with a list of managed offers.
 */
package video.pose.app.pairing

data class PairingsAnswer(val version: Long, val offers: List<ManagedOffer>)
