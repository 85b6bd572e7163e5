package video.pose.app.ui.talk

/** Stands in for the `{ i -> contentType(items[i]) }` lambda. */
class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * Items with equal content types can reuse each other's compositions; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
