package video.pose.app.support

/**
 * Dependencies for action handling.
 *
 * The principal is a lambda rather than a captured value, so it is read afresh at each use.
 */
class ActionDeps(
    val remote: ChatActionsRemote,
    val capabilities: CapabilityStore,
    val principal: () -> ActionPrincipal,
    /** Effector for client-scope actions; `null` when none is available. */
    val clientActions: ClientActions? = null,
)
