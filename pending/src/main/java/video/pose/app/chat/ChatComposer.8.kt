package video.pose.app.chat

import kotlinx.serialization.json.JsonObject
import video.pose.core.crypto.P256KeyPair

class ChatComposer(
  private val key: () -> P256KeyPair?,
  internal val report: (String) -> Unit,
  private val poke: () -> Unit,
) {

  /**
   * Signs and stores one meta event (react, edit, pin or reschedule) under a
   * fresh id. Only a newly stored event counts as sent and pokes the sync;
   * anything else, including a signing failure, is reported and refused.
   */
  private suspend fun sendMeta(
    group: String,
    generation: Long,
    kind: String,
    react: JsonObject? = null,
    edit: JsonObject? = null,
    pin: JsonObject? = null,
    reschedule: JsonObject? = null,
  ): ChatMeta.Sent {
    // Only the key's presence is checked here; without one the event is refused before any id is
    // drawn or anything is logged.
    key() ?: return ChatMeta.Sent.REFUSED
    val id = newEventId()
    val outcome =
      runCatching {
        signAndInsert(
          id, group, generation, kind, null, null,
          react = react, edit = edit, pin = pin, reschedule = reschedule,
        )
      }
        .onFailure {
          report(
            "event=chat $kind sign failed id=$id ${describe(it)}"
          )
        }
        .getOrNull()
    // A signing failure leaves outcome null, so it is also logged here with result=null.
    if (outcome != ChatStore.Stored.NEW) {
      report("event=chat $kind not sent id=$id result=$outcome")
      return ChatMeta.Sent.REFUSED
    }
    report("event=chat $kind sent id=$id")
    // Sync is poked only after a newly stored event.
    poke()
    return ChatMeta.Sent.SENT
  }

  companion object
}
