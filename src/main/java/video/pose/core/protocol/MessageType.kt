/*
 * Lists each kind of message the protocol exchanges, one constant per kind, with no data attached;
 * message contents are carried by separate serializable payload classes.
 */
package video.pose.core.protocol

enum class MessageType {
  /**
   * Reordering or renaming constants changes their ordinal() and name() values, which any code
   * encoding a message type by either relies on.
   */
  PAIR_REQUEST,
  PAIR_ACCEPT,
  PAIR_REJECT,
  SESSION_HELLO,
  SESSION_STATUS,
  CAMERA_STATUS,
  CAMERA_SETTINGS,
  CAMERA_SETTINGS_APPLIED,
  ARM_RUN,
  DISARM_RUN,
  START_RUN,
  START_RUN_ACK,
  STOP_RUN,
  STOP_RUN_ACK,
  REPLAY_SAVE,
  REPLAY_SAVE_ACK,
  RUN_FINALIZED,
  MANIFEST_REQUEST,
  MANIFEST_RESPONSE,
  ASSET_REQUEST,
  ASSET_METADATA,
  CHUNK_REQUEST,
  CHUNK_DATA,
  CHUNK_ACK,
  TRANSFER_PAUSE,
  TRANSFER_RESUME,
  PING,
  PONG,
  ERROR,
  FORGET,
  INTERVAL_COMMAND,
  INTERVAL_RESULT,
  STATE_OBJECT,
  TIME_PROBE,
  TIME_ECHO,
  PREVIEW_COMMAND,
  PREVIEW_RESULT,
  CAMERA_TELEMETRY_REQUEST,
  CAMERA_TELEMETRY_REPLY,
}

/**
 * Version of the message protocol.
 */
const val PROTOCOL_VERSION = 1
