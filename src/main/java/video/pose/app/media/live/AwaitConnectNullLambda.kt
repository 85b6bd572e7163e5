/*
 * Suspending function object that ignores its Unit argument and always yields null.
 */
package video.pose.app.media.live

internal class AwaitConnectNullLambda  : suspend (Unit) -> LiveClientEvent? {
   override suspend operator fun invoke(it: Unit): LiveClientEvent? {
      return null;
   }
}
