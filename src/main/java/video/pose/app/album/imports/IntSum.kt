/*
 * Function object that adds two Ints, with overflow wrapping as normal Int arithmetic.
 */
package video.pose.app.album.imports

internal object IntSum : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
