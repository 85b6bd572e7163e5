package video.pose.app.ui.talk

/** Stands in for the `{ i -> key(items[i]) }` lambda of [androidx.compose.foundation.lazy.items]. */
class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    /**
     * An index outside items throws; keys must be unique within one lazy list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
