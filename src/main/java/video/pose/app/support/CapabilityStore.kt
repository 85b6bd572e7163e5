package video.pose.app.support

/**
 * The capabilities handed out, keyed by action id, each stored with the
 * principal it was handed out under. `synchronized` makes concurrent
 * entry safe.
 */
class CapabilityStore {
    // The principal rides beside the capability.
    private val held = java.util.HashMap<String, Pair<ActionPrincipal?, String>>()

    @Synchronized
    fun put(actionId: String, capability: String, principal: ActionPrincipal?) {
        // Replaces any earlier entry for this action id, even one held under another principal.
        held[actionId] = principal to capability
    }

    /** The capability stored for [actionId] under [principal]; a
     *  different principal holds nothing here. */
    @Synchronized
    fun get(actionId: String, principal: ActionPrincipal?): String? =
        held[actionId]?.takeIf { it.first == principal }?.second

    /** Does [actionId] currently hold a capability under [principal]? */
    @Synchronized
    fun has(actionId: String, principal: ActionPrincipal?): Boolean =
        get(actionId, principal) != null

    /**
     * Drops the entry whatever principal it was stored under.
     */
    @Synchronized
    fun remove(actionId: String) { held.remove(actionId) }

    @Synchronized
    fun clear() { held.clear() }

    @Synchronized
    fun size(): Int = held.size

    /**
     * Shows only the count, never a capability.
     */
    override fun toString(): String = "CapabilityStore(${size()} held)"
}
