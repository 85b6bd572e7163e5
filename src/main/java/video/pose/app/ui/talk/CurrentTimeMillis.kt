/*
 * Singleton function object that reads System.currentTimeMillis on each call.
 */
package video.pose.app.ui.talk

@Suppress("FunctionName")
private object CurrentTimeMillis : () -> Long by System::currentTimeMillis
