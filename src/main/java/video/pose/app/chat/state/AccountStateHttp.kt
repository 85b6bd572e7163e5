/*
 * Talks to a "/chat/state" HTTP endpoint to pull pages of per-message state events and push
 * batches of state operations for one account channel scope. Both public calls go through request.
 * It reads the credential under AccountCommitFence.monitor and sends the call through V2Http on a
 * small shared executor. It returns the JSON body only if the identity still matches the scope,
 * the status is 200 and the body echoes the scope's account, group and generation. Failures become
 * null rather than exceptions, except cancellation and a pushState batch that breaks its
 * preconditions.
 */
package video.pose.app.chat.state

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import video.pose.app.interval.V2Http

/**
 * Implements AccountStateRemote; lane defaults to the shared calls pool, so instances built
 * without one share its two worker threads.
 */
internal class AccountStateHttp(
    private val endpoint: String,
    private val credential: () -> String,
    private val identity: () -> AccountIdentity?,
    private val lane: Executor = calls,
) : AccountStateRemote {
    /**
     * Returns the parsed body or null, where null covers a changed identity, a blank credential, a
     * network failure, a non-200 status, malformed JSON or a body for another scope.
     */
    private suspend fun request(
        scope: AccountChannelScope,
        method: String,
        query: String,
        payload: String? = null,
    ): JsonObject? {
        // The identity check and the credential read run in one synchronized block on
        // AccountCommitFence.monitor, so they cannot interleave with other code holding that
        // monitor.
        val token =
            synchronized(AccountCommitFence.monitor) {
                // Returning here leaves request with null before any network call is made.
                if (identity() != scope.identity) return null
                val value = credential()
                if (value.isBlank()) return null
                value
            }
        val response =
            try {
                V2Http(
                    endpoint,
                    {
                        // The token is only handed out while the signed-in identity still matches the scope.
                        if (identity() != scope.identity) error("Check failed.")
                        token
                    },
                    5000,
                    10000,
                    15000L,
                    lane = lane,
                    noCache = true,
                ).execute(
                    method,
                    "/chat/state$query",
                    payload,
                    parseLimit = 64 * 1024,
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation still propagates instead of
                // turning into a null result.
                throw cause
            } catch (_: Exception) {
                // Any other failure while building or executing the call is reported as null.
                return null
            }
        return try {
            // The identity is checked again after the response arrives, so a reply that lands
            // after the signed-in identity changed is dropped.
            if (identity() != scope.identity || response.status != 200) return null
            // A body whose account, group or generation differs from the scope fails require; that
            // exception, like a missing key or wrong type, is caught below and yields null.
            Json.parseToJsonElement(
                response.body,
            ).jsonObject.also { object_ ->
                require(
                    object_.getValue("account").jsonPrimitive.content == scope.accountId &&
                        object_.getValue("group").jsonPrimitive.content == scope.groupId &&
                        object_.getValue("generation").jsonPrimitive.long == scope.generation
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun pullState(scope: AccountChannelScope, after: Long, through: Long?): AccountStatePage? {
        // Account and group are URL-encoded, while the numbers go in as is. For example, after=5
        // and through=null give "...&after=5&limit=100" with no through parameter, and through=9
        // appends "&through=9".
        val query =
            "?account=${
                URLEncoder.encode(
                    scope.accountId,
                    "UTF-8",
                )
            }&group=${URLEncoder.encode(scope.groupId, "UTF-8")}" +
                "&generation=${scope.generation}&after=$after&limit=100${through?.let { "&through=$it" }.orEmpty()}"
        val root = request(scope, "GET", query) ?: return null
        // Any missing field or wrong JSON type in the page turns the result into null. The page
        // takes account, group and generation from the scope, which request has already matched
        // against the body.
        return runCatching {
                AccountStatePage(
                    scope.accountId,
                    scope.groupId,
                    scope.generation,
                    root.getValue("events").jsonArray.map { value ->
                        value.jsonObject.let { row ->
                            AccountStateEvent(
                                row.getValue("seq").jsonPrimitive.long,
                                row.getValue("messageId").jsonPrimitive.content,
                                row.getValue("bits").jsonPrimitive.int,
                            )
                        }
                    },
                    root.getValue("next").jsonPrimitive.long,
                    root.getValue("through").jsonPrimitive.long,
                    root.getValue("more").jsonPrimitive.boolean,
                )
            }.getOrNull()
    }

    override suspend fun pushState(scope: AccountChannelScope, ops: List<AccountStateOpRow>): AccountStateAckPage? {
        // Unlike the other checks, this throws IllegalArgumentException to the caller. Batches are
        // capped at 100 ops, and every op must carry the scope's account, group and generation.
        require(ops.size <= 100 && ops.all {
            it.accountId == scope.accountId && it.groupId == scope.groupId && it.generation == scope.generation
        })
        val body =
            buildJsonObject {
                put("account", scope.accountId)
                put("group", scope.groupId)
                put("generation", scope.generation)
                put(
                    "ops",
                    buildJsonArray {
                        ops.forEach { op ->
                            add(
                                buildJsonObject {
                                    put("opId", op.opId)
                                    put("messageId", op.messageId)
                                    put("bits", op.bits)
                                },
                            )
                        }
                    },
                )
            }.toString()
        // The empty query sends the POST to "/chat/state" itself.
        val root = request(scope, "POST", "", body) ?: return null
        // Each result row must carry opId, messageId, bits and status, or the whole ack page is
        // null.
        return runCatching {
                AccountStateAckPage(
                    scope.accountId,
                    scope.groupId,
                    scope.generation,
                    root.getValue("results").jsonArray.map { value ->
                        value.jsonObject.let { row ->
                            AccountStateAck(
                                row.getValue("opId").jsonPrimitive.content,
                                row.getValue("messageId").jsonPrimitive.content,
                                row.getValue("bits").jsonPrimitive.int,
                                row.getValue("status").jsonPrimitive.content,
                            )
                        }
                    },
                )
            }.getOrNull()
    }

    companion object {
        /**
         * The pool keeps no core threads and runs at most two workers, which end after 30 idle
         * seconds. The SynchronousQueue holds no tasks, so a task submitted while both workers are
         * busy is rejected by AbortPolicy with RejectedExecutionException. The threads are daemons
         * and do not keep the JVM running.
         */
        private val calls =
            ThreadPoolExecutor(
                0,
                2,
                30L,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                { task ->
                    Thread(task, "chat-account-state").apply { isDaemon = true }
                },
                ThreadPoolExecutor.AbortPolicy(),
            )
    }
}
