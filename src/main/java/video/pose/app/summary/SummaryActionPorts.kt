package video.pose.app.summary

import video.pose.app.support.ActionPrincipal
import video.pose.app.support.CapabilityStore
import video.pose.app.support.ChatActionsRemote
import video.pose.app.support.ClientActions
import video.pose.app.support.SupportController

/**
 * The collaborators needed for chat action handling, held as one object.
 *
 * @property principal resolves the acting identity on each call.
 * @property support resolves the support controller lazily.
 */
class SummaryActionPorts(
    val remote: ChatActionsRemote,
    val capabilities: CapabilityStore,
    val clientActions: ClientActions,
    val principal: () -> ActionPrincipal,
    val support: () -> SupportController,
)
