package video.pose.app.support

/** Keyed store of [ClientActions.Receipt]s by action id. */
interface AckStore {
    fun all(): List<ClientActions.Receipt>
    /**
     * Returns null when no receipt is stored for this id.
     */
    fun get(id: String): ClientActions.Receipt?
    fun put(receipt: ClientActions.Receipt)
    fun remove(id: String)
}
