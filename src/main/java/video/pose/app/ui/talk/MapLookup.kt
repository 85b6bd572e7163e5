/*
 * Turns a string map into a lookup function where missing keys give null.
 */
package video.pose.app.ui.talk

@Suppress("FunctionName")
private class MapLookup(private val map: Map<String, String>) : (String) -> String? by map::get
