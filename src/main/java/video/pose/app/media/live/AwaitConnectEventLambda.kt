/*
 * Suspending function object that hands back the given live client event unchanged.
 */
package video.pose.app.media.live

internal class AwaitConnectEventLambda  : suspend (LiveClientEvent) -> LiveClientEvent {
   override suspend operator fun invoke(e: LiveClientEvent): LiveClientEvent {
      return e;
   }
}
