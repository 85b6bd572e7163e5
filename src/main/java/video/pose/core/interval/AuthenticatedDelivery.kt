/*
 * Pairs an authenticated device id with its delivery route and optional issuer proof.
 */
package video.pose.core.interval

data class AuthenticatedDelivery(
  val authenticatedDeviceId: String,
  val route: DeliveryRoute,
  val issuerProof: IntervalIssuerProof? = null,
)
