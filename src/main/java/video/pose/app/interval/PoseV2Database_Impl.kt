package video.pose.app.interval

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass
import video.pose.app.album.AlbumDao
import video.pose.app.album.AlbumDao_Impl
import video.pose.app.album.ClipMetadataDao
import video.pose.app.album.ClipMetadataDao_Impl
import video.pose.app.album.ClipReviewDao
import video.pose.app.album.ClipReviewDao_Impl
import video.pose.app.album.ClipTrimDao
import video.pose.app.album.ClipTrimDao_Impl
import video.pose.app.album.CueCardDao
import video.pose.app.album.CueCardDao_Impl
import video.pose.app.album.RunMarkDao
import video.pose.app.album.RunMarkDao_Impl
import video.pose.app.album.RunSourceDao
import video.pose.app.album.RunSourceDao_Impl
import video.pose.app.album.RunVoiceoverDao
import video.pose.app.album.RunVoiceoverDao_Impl
import video.pose.app.album.SavedComparisonDao
import video.pose.app.album.SavedComparisonDao_Impl
import video.pose.app.album.WatchInviteDao
import video.pose.app.album.WatchInviteDao_Impl
import video.pose.app.album.annotation.AnnotationAttachmentDao
import video.pose.app.album.annotation.AnnotationAttachmentDao_Impl
import video.pose.app.album.demos.DemoCopyDao
import video.pose.app.album.demos.DemoCopyDao_Impl
import video.pose.app.album.demos.DemoUploadDao
import video.pose.app.album.demos.DemoUploadDao_Impl
import video.pose.app.album.imports.ImportDao
import video.pose.app.album.imports.ImportDao_Impl
import video.pose.app.album.library.LibraryDao
import video.pose.app.album.library.LibraryDao_Impl
import video.pose.app.album.recording.RecordingSafeOutputDao
import video.pose.app.album.recording.RecordingSafeOutputDao_Impl
import video.pose.app.album.review.ReviewCacheDao
import video.pose.app.album.review.ReviewCacheDao_Impl
import video.pose.app.album.review.ReviewCreationDao
import video.pose.app.album.review.ReviewCreationDao_Impl
import video.pose.app.album.threads.VideoThreadDao
import video.pose.app.album.threads.VideoThreadDao_Impl
import video.pose.app.backup.BackupArchiveDao
import video.pose.app.backup.BackupArchiveDao_Impl
import video.pose.app.chat.ChatDao
import video.pose.app.chat.ChatDao_Impl
import video.pose.app.chat.files.ChatFileDao
import video.pose.app.chat.files.ChatFileDao_Impl
import video.pose.app.chat.state.AccountStateDao
import video.pose.app.chat.state.AccountStateDao_Impl
import video.pose.app.control.CameraAuthorityDao
import video.pose.app.control.CameraAuthorityDao_Impl
import video.pose.app.media.MediaIndexDao
import video.pose.app.media.MediaIndexDao_Impl
import video.pose.app.speech.SpeechCacheDao
import video.pose.app.speech.SpeechCacheDao_Impl
import video.pose.app.speech.SpeechRecognitionRequestDao
import video.pose.app.speech.SpeechRecognitionRequestDao_Impl
import video.pose.app.target.TargetDao
import video.pose.app.target.TargetDao_Impl

/**
 * Room database implementation that lists every table for change tracking and for clearing, and
 * maps each DAO to the converters it needs. The suppressed warnings cover the casts and
 * underscore-prefixed local names used below.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "LocalFunctionName")
internal class PoseV2Database_Impl : PoseV2Database() {
  /**
   * Version 61 with its identity hash. createAllTables builds the schema that the migrations in
   * PoseV2Database.MIGRATIONS leave behind, and onValidateSchema checks a migrated database against
   * that same schema, table by table.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(61, "7bef8d56ef32e1ef4439b9fb13478edd", "bc6830362f6f1aa0625d63217100d0f8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_run_sources_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `fileImport` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clip_reviews_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `note` TEXT NOT NULL, `action` TEXT NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clip_review_marks_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `id` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `sourcePtsUs` INTEGER NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clip_trims_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `state` TEXT NOT NULL, `suggestedJson` TEXT NOT NULL, `streamId` TEXT, `fromPtsUs` INTEGER, `toPtsUs` INTEGER, `algorithmVersion` TEXT NOT NULL, `error` TEXT, `frameJson` TEXT, PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `run_trims_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `fromMs` INTEGER NOT NULL, `toMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_rotations_v1` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `rotation` INTEGER NOT NULL, `setAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trusted_peers_v2` (`peerDeviceId` TEXT NOT NULL, `peerPublicSpkiBase64` TEXT NOT NULL, `ltkWrapped` TEXT NOT NULL, `peerPlatform` TEXT NOT NULL, `displayName` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `pairedAt` INTEGER NOT NULL, `revokedAt` INTEGER, `proofPutPending` INTEGER NOT NULL, `provenance` TEXT NOT NULL DEFAULT 'legacy', `retiredAt` INTEGER, `retireReason` TEXT, `proofTombstoned` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`peerDeviceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pairing_acceptances_v2` (`exchangeId` TEXT NOT NULL, `peerDeviceId` TEXT NOT NULL, `peerPublicSpkiBase64` TEXT NOT NULL, `requestWire` TEXT NOT NULL, `responseWire` TEXT NOT NULL, `acceptedAt` INTEGER NOT NULL, PRIMARY KEY(`exchangeId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pairing_scanner_intents_v2` (`requestId` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `scannerDeviceId` TEXT NOT NULL, `hostDeviceId` TEXT NOT NULL, `hostPublicSpkiBase64` TEXT NOT NULL, `requestWire` TEXT NOT NULL, `qrWrapped` TEXT, `responseWire` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`requestId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pairing_revocations_v2` (`peerDeviceId` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `proofWrapped` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `putPending` INTEGER NOT NULL, `settledAt` INTEGER, PRIMARY KEY(`peerDeviceId`, `exchangeId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_states_v2` (`cameraId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_session_owners_v2` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `riderDeviceId` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_camera_session_owners_v2_cameraId_sessionId_riderDeviceId` ON `camera_session_owners_v2` (`cameraId`, `sessionId`, `riderDeviceId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `interval_executions_v2` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `status` TEXT NOT NULL, `boundaryPending` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `interval_commands_v2` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runIdKey` TEXT NOT NULL, `commandId` TEXT NOT NULL, `objectRevision` INTEGER NOT NULL, `disposition` TEXT NOT NULL, `cameraRevision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `runIdKey`, `commandId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rider_plans_v2` (`localOrder` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `riderDeviceId` TEXT NOT NULL, `planRevision` INTEGER NOT NULL, `pendingSync` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `channelId` TEXT, `folderId` TEXT, `saveToDemo` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rider_plan_targets_v2` (`sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, PRIMARY KEY(`sessionId`, `runId`, `cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote_state_objects_v2` (`writerDeviceId` TEXT NOT NULL, `kind` TEXT NOT NULL, `objectId` TEXT NOT NULL, `version` INTEGER NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`writerDeviceId`, `kind`, `objectId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rider_delivery_ledger_v2` (`ordinal` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `commandId` TEXT NOT NULL, `targetCameraId` TEXT NOT NULL, `canonicalCommand` TEXT NOT NULL, `signatureBase64` TEXT NOT NULL, `state` TEXT NOT NULL, `acceptedSequence` INTEGER, `rejectedStatus` INTEGER, `rejectedCode` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rider_delivery_ledger_v2_ordinal` ON `rider_delivery_ledger_v2` (`ordinal`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rider_delivery_ledger_v2_sessionId` ON `rider_delivery_ledger_v2` (`sessionId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_rider_delivery_ledger_v2_sessionId_runId_commandId_targetCameraId` ON `rider_delivery_ledger_v2` (`sessionId`, `runId`, `commandId`, `targetCameraId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rider_delivery_ledger_v2_sessionId_state` ON `rider_delivery_ledger_v2` (`sessionId`, `state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rider_delivery_ledger_v2_state` ON `rider_delivery_ledger_v2` (`state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_rider_delivery_ledger_v2_targetCameraId_state` ON `rider_delivery_ledger_v2` (`targetCameraId`, `state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trusted_time_mappings_v2` (`sourceDeviceId` TEXT NOT NULL, `sourceBootId` TEXT NOT NULL, `cameraBootId` TEXT NOT NULL, `cameraMinusSourceMs` INTEGER NOT NULL, `uncertaintyMs` INTEGER NOT NULL, `measuredAtCameraElapsedMs` INTEGER, PRIMARY KEY(`sourceDeviceId`, `sourceBootId`, `cameraBootId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_streams_v2` (`streamId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `executionId` INTEGER NOT NULL, `status` TEXT NOT NULL, `codecMime` TEXT NOT NULL, `audioEnabled` INTEGER NOT NULL, `bootId` TEXT NOT NULL, `startedElapsedMs` INTEGER NOT NULL, `endedElapsedMs` INTEGER, `endReason` TEXT, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`streamId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_tracks_v2` (`streamId` TEXT NOT NULL, `trackId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `codecs` TEXT NOT NULL, `timescale` INTEGER NOT NULL, `initAssetId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`streamId`, `trackId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_assets_v2` (`captureOrdinal` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `assetId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `trackId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `segmentSequence` INTEGER, `partSequence` INTEGER, `independent` INTEGER NOT NULL, `dependencyStartPart` INTEGER, `decodeStartTicks` INTEGER, `durationTicks` INTEGER, `firstSampleElapsedUs` INTEGER, `lastSampleElapsedUs` INTEGER, `relativePath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256Hex` TEXT NOT NULL, `state` TEXT NOT NULL, `sealedElapsedMs` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_media_assets_v2_assetId` ON `media_assets_v2` (`assetId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `original_upload_intents_v2` (`assetId` TEXT NOT NULL, `state` TEXT NOT NULL, `revision` INTEGER NOT NULL, `attempt` INTEGER NOT NULL, `expectedCrc64` TEXT, `lastError` TEXT, `receiptId` TEXT, `receiptOwner` TEXT, `receiptIdentityDigest` TEXT, `receiptObjectKey` TEXT, `receiptCrc64` TEXT, `receiptVerifiedBy` TEXT, `receiptVerifiedAtMs` INTEGER, `location` TEXT, `receiptLocation` TEXT, `receiptEtag` TEXT, PRIMARY KEY(`assetId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_recovery_cursors_v2` (`cameraId` TEXT NOT NULL, `stagedAfterOrdinal` INTEGER NOT NULL, PRIMARY KEY(`cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `codec_capabilities_v2` (`buildFingerprint` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `mime` TEXT NOT NULL, `specKey` TEXT NOT NULL, `status` TEXT NOT NULL, `encoderName` TEXT, `reason` TEXT, `probedAtMs` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`buildFingerprint`, `appVersionCode`, `mime`, `specKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_asset_timing_v2` (`assetId` TEXT NOT NULL, `provenance` TEXT NOT NULL, `policyVersion` INTEGER NOT NULL, `errorBoundUs` INTEGER, `reason` TEXT, PRIMARY KEY(`assetId`), FOREIGN KEY(`assetId`) REFERENCES `media_assets_v2`(`assetId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_stream_timing_invalid_v2` (`streamId` TEXT NOT NULL, `reason` TEXT NOT NULL, `recordedElapsedMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`), FOREIGN KEY(`streamId`) REFERENCES `media_streams_v2`(`streamId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_stream_timing_final_v2` (`streamId` TEXT NOT NULL, `finalisedElapsedMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`), FOREIGN KEY(`streamId`) REFERENCES `media_streams_v2`(`streamId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_stream_timing_invalid_ack_v2` (`streamId` TEXT NOT NULL, `acknowledgedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`), FOREIGN KEY(`streamId`) REFERENCES `media_stream_timing_invalid_v2`(`streamId`) ON UPDATE RESTRICT ON DELETE RESTRICT )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_walks_v2` (`owner` TEXT NOT NULL, `allocated` INTEGER NOT NULL, `applied` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_run_cache_v2` (`owner` TEXT NOT NULL, `generation` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `undated` INTEGER NOT NULL, `negWall` INTEGER NOT NULL, `open` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`owner`, `generation`, `sessionId`, `runId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_run_cache_v2_owner_generation_undated_negWall_sessionId_runId` ON `album_run_cache_v2` (`owner`, `generation`, `undated`, `negWall`, `sessionId`, `runId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_access_fences_v2` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `deniedAt` INTEGER, `deniedUnder` TEXT, `affirmedAt` INTEGER, `affirmedUnder` TEXT, PRIMARY KEY(`owner`, `cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_manifest_checks_v2` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `exchangeId` TEXT, `leavesOpen` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_manifest_checks_v2_owner_leavesOpen_sessionId_runId` ON `album_manifest_checks_v2` (`owner`, `leavesOpen`, `sessionId`, `runId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_hidden_v2` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `scopeId` TEXT NOT NULL, `itemId` TEXT NOT NULL, PRIMARY KEY(`owner`, `kind`, `scopeId`, `itemId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_checks_v2` (`owner` TEXT NOT NULL, `generation` INTEGER NOT NULL, `process` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, PRIMARY KEY(`owner`, `generation`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_plan_index_v2` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `localOrder` INTEGER NOT NULL, `ordinal` INTEGER NOT NULL, `undated` INTEGER NOT NULL, `negWall` INTEGER NOT NULL, `settled` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_plan_index_v2_owner_localOrder` ON `album_plan_index_v2` (`owner`, `localOrder`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_plan_index_v2_owner_settled_undated_negWall_sessionId_runId` ON `album_plan_index_v2` (`owner`, `settled`, `undated`, `negWall`, `sessionId`, `runId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_plan_index_v2_owner_undated_negWall_sessionId_runId` ON `album_plan_index_v2` (`owner`, `undated`, `negWall`, `sessionId`, `runId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_copy_state_v2` (`owner` TEXT NOT NULL, `autoAfter` INTEGER NOT NULL, `autoThrough` INTEGER NOT NULL, `sealedAt` INTEGER, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_copies_v2` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `state` TEXT NOT NULL, `reason` TEXT, `wanted` INTEGER NOT NULL, `exchangeId` TEXT, `queuedAt` INTEGER NOT NULL, `usedAt` INTEGER NOT NULL, `doneParts` INTEGER NOT NULL, `totalParts` INTEGER, `bytes` INTEGER NOT NULL, `durationMs` INTEGER, `partial` INTEGER NOT NULL, `thumbnail` INTEGER NOT NULL, `filesJson` TEXT, `grantJson` TEXT, `progressJson` TEXT, `retryAtElapsedMs` INTEGER NOT NULL, `failures` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`, `cameraId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_copies_v2_owner_cameraId` ON `album_copies_v2` (`owner`, `cameraId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_copies_v2_owner_state_queuedAt` ON `album_copies_v2` (`owner`, `state`, `queuedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_copy_streams_v2` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, PRIMARY KEY(`owner`, `cameraId`, `streamId`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_stream_authority_v2` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `vetoed` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cameraId`, `streamId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_names_v2` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemId` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT, `icon` TEXT, PRIMARY KEY(`owner`, `kind`, `itemId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `preview_leases_v1` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `previewId` TEXT NOT NULL, `state` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `previewId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_preview_leases_v1_cameraId_state` ON `preview_leases_v1` (`cameraId`, `state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_lifecycle_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `state` TEXT NOT NULL, `deletedAtMs` INTEGER, `expiresAtMs` INTEGER, `pending` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, `displayJson` TEXT, `scope` TEXT NOT NULL DEFAULT 'ACCOUNT', PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_retention_v1` (`streamId` TEXT NOT NULL, `proof` TEXT NOT NULL, `state` TEXT NOT NULL, `confirmedAtMs` INTEGER, `checkedAtMs` INTEGER NOT NULL, PRIMARY KEY(`streamId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rider_target_settings_v1` (`owner` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `profileJson` TEXT, `imagePath` TEXT, `confirmedCamera` TEXT, `confirmedVersion` INTEGER, `enableRequested` INTEGER NOT NULL, `syncError` TEXT, `preRollSeconds` REAL NOT NULL, `postRollSeconds` REAL NOT NULL, `targetsJson` TEXT NOT NULL DEFAULT '[]', `annotationEnabled` INTEGER NOT NULL DEFAULT 0, `confirmedSelectionHash` TEXT, `confirmedCamerasJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clip_metadata_sync_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `item` TEXT NOT NULL, `seq` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `rev` INTEGER NOT NULL, `retryAtMs` INTEGER NOT NULL, `bootstrap` INTEGER NOT NULL DEFAULT 0, `retainedValueJson` TEXT, `principalAccount` TEXT, `conflictError` TEXT, `receiptJson` TEXT, `principalBindingVersion` INTEGER, PRIMARY KEY(`owner`, `sessionId`, `runId`, `item`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clip_metadata_cursor_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `seq` INTEGER NOT NULL, `generation` INTEGER NOT NULL DEFAULT 0, `replayOwed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clip_note_editors_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `atMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cue_cards_v1` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `text` TEXT NOT NULL, `sessionId` TEXT, `runId` TEXT, `pinned` INTEGER NOT NULL, `pinnedAtMs` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `cameraId` TEXT, `streamId` TEXT, `sourcePtsUs` INTEGER, `doneAtMs` INTEGER, `sharedValueJson` TEXT, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_imports_v1` (`owner` TEXT NOT NULL, `id` TEXT NOT NULL, `requestId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `stage` TEXT NOT NULL, `status` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `quality` TEXT NOT NULL, `origin` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `sourceName` TEXT, `sourceSizeBytes` INTEGER NOT NULL, `sourceSha256` TEXT, `takenAtMs` INTEGER NOT NULL, `dateSource` TEXT NOT NULL, `defaultTitle` TEXT NOT NULL, `probeJson` TEXT, `planJson` TEXT, `durationUs` INTEGER, `inventoryJson` TEXT, `outputBytes` INTEGER, `totalAssets` INTEGER NOT NULL, `percent` INTEGER NOT NULL, `failure` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, `doneAtMs` INTEGER, `channelId` TEXT, `folderId` TEXT, PRIMARY KEY(`owner`, `id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_album_imports_v1_owner_requestId_sourceUri` ON `album_imports_v1` (`owner`, `requestId`, `sourceUri`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages_v1` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `sender` TEXT NOT NULL, `epoch` TEXT NOT NULL, `authorSeq` INTEGER NOT NULL, `kind` TEXT NOT NULL, `sentAtMs` INTEGER NOT NULL, `receivedAtMs` INTEGER NOT NULL, `arrivalSeq` INTEGER NOT NULL, `serverSeq` INTEGER, `envelope` TEXT NOT NULL, `sig` TEXT NOT NULL, `endJson` TEXT, `endSig` TEXT, `blobId` TEXT, `state` TEXT NOT NULL, `localAcks` INTEGER NOT NULL, `live` INTEGER NOT NULL, `liveUntilMs` INTEGER, `liveSession` TEXT, `liveOrder` INTEGER, `seenAtMs` INTEGER, `heardAtMs` INTEGER, `pinned` INTEGER NOT NULL, `endUploaded` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `complete` INTEGER NOT NULL, `via` TEXT, `hidden` INTEGER NOT NULL DEFAULT 0, `withdrawTarget` TEXT, `voiceVerified` INTEGER NOT NULL DEFAULT 0, `endIncomplete` INTEGER NOT NULL DEFAULT 0, `voiceVerifyFailures` INTEGER NOT NULL DEFAULT 0, `voiceUnrecoverable` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `chat_messages_v1_arrival` ON `chat_messages_v1` (`owner`, `arrivalSeq`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `chat_messages_v1_author` ON `chat_messages_v1` (`owner`, `sender`, `epoch`, `authorSeq`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `chat_messages_v1_received` ON `chat_messages_v1` (`owner`, `groupId`, `generation`, `receivedAtMs`, `arrivalSeq`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `chat_messages_v1_withdraw` ON `chat_messages_v1` (`owner`, `withdrawTarget`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_voice_chunks_v1` (`messageId` TEXT NOT NULL, `idx` INTEGER NOT NULL, `bytes` BLOB NOT NULL, `uploaded` INTEGER NOT NULL, `sig` TEXT NOT NULL, `auCount` INTEGER NOT NULL, `liveUntilMs` INTEGER, `liveSession` TEXT, `liveOrder` INTEGER, PRIMARY KEY(`messageId`, `idx`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_blobs_v1` (`blobId` TEXT NOT NULL, `owner` TEXT NOT NULL, `mime` TEXT NOT NULL, `path` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `uploaded` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `lastUsedMs` INTEGER NOT NULL, PRIMARY KEY(`blobId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_members_v1` (`owner` TEXT NOT NULL, `device` TEXT NOT NULL, `role` TEXT NOT NULL, `name` TEXT, `publicSpki` TEXT NOT NULL, `removed` INTEGER NOT NULL, PRIMARY KEY(`owner`, `device`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_sync_v1` (`owner` TEXT NOT NULL, `groupId` TEXT, `cursor` INTEGER NOT NULL, `epoch` TEXT NOT NULL, `nextAuthorSeq` INTEGER NOT NULL, `nextArrivalSeq` INTEGER NOT NULL, `lastSeenArrivalSeq` INTEGER NOT NULL, `rosterAtMs` INTEGER, `inviteCode` TEXT, `inviteExpiresAt` INTEGER, `generation` INTEGER NOT NULL, `inviteToken` TEXT, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_tombstones_v1` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `messageId` TEXT NOT NULL, `purgedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `groupId`, `generation`, `messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_file_deletions_v1` (`jobId` TEXT NOT NULL, `owner` TEXT NOT NULL, `blobId` TEXT NOT NULL, `path` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `queuedAtMs` INTEGER NOT NULL, PRIMARY KEY(`jobId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_reservations_v1` (`token` TEXT NOT NULL, `owner` TEXT NOT NULL, `purpose` TEXT NOT NULL, `remainingBytes` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`token`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_group_fences_v1` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `cursor` INTEGER NOT NULL DEFAULT 0, `name` TEXT, `role` TEXT, `latestSeq` INTEGER NOT NULL DEFAULT 0, `seenLatestSeq` INTEGER NOT NULL DEFAULT 0, `ownerLabel` TEXT, `archived` INTEGER NOT NULL DEFAULT 0, `hidden` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`owner`, `groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_pending_sends_v1` (`id` TEXT NOT NULL, `owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `text` TEXT NOT NULL, `clipBlobId` TEXT, `createdAtMs` INTEGER NOT NULL, `withdrawnAtMs` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_acks_v1` (`owner` TEXT NOT NULL, `peer` TEXT NOT NULL, `messageId` TEXT NOT NULL, PRIMARY KEY(`owner`, `peer`, `messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_roster_groups_v1` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `rosterAt` INTEGER NOT NULL, `refreshedAtMs` INTEGER NOT NULL, `authorityEpoch` INTEGER NOT NULL, `active` INTEGER NOT NULL, `uncertainMark` INTEGER NOT NULL, PRIMARY KEY(`owner`, `groupId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_roster_members_v1` (`owner` TEXT NOT NULL, `groupId` TEXT NOT NULL, `device` TEXT NOT NULL, `role` TEXT NOT NULL, `publicSpki` TEXT, `cameraOk` INTEGER NOT NULL, `cameraRevision` INTEGER NOT NULL, `accessMode` TEXT, `accessAllowedJson` TEXT, `accessRevision` INTEGER, PRIMARY KEY(`owner`, `groupId`, `device`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `control_authority_bindings_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `controllerDeviceId` TEXT NOT NULL, `groupId` TEXT, `generation` INTEGER, `sourceJson` TEXT NOT NULL, `contextJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `sessionId`, `cameraId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_control_authority_bindings_v1_owner_groupId_generation` ON `control_authority_bindings_v1` (`owner`, `groupId`, `generation`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_run_authorities_v1` (`owner` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `issuerDeviceId` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `groupId` TEXT, `generation` INTEGER, `contextJson` TEXT NOT NULL, `issuerPublicSpki` TEXT NOT NULL, `issuerKeyFingerprint` TEXT NOT NULL, `planDigest` TEXT NOT NULL, `beginCommandId` TEXT NOT NULL, `beginDigest` TEXT NOT NULL, `acceptanceReceipt` TEXT NOT NULL, `acceptedAtMs` INTEGER NOT NULL, `issuerName` TEXT, `groupName` TEXT, PRIMARY KEY(`owner`, `cameraId`, `sessionId`, `runId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_camera_run_authorities_v1_owner_issuerDeviceId_sessionId` ON `camera_run_authorities_v1` (`owner`, `issuerDeviceId`, `sessionId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `issuer_withdrawals_v1` (`owner` TEXT NOT NULL, `peer` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `appliedEpoch` INTEGER NOT NULL, PRIMARY KEY(`owner`, `peer`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `issuer_admission_epochs_v1` (`cameraId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `issuerDeviceId` TEXT NOT NULL, `acceptedEpoch` INTEGER NOT NULL, PRIMARY KEY(`cameraId`, `sessionId`, `runId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_pairing_offers_v1` (`owner` TEXT NOT NULL, `exchangeId` TEXT NOT NULL, `peer` TEXT NOT NULL, `host` INTEGER NOT NULL, `qrWrapped` TEXT NOT NULL, PRIMARY KEY(`owner`, `exchangeId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_pairing_offers_v1_owner_peer` ON `chat_pairing_offers_v1` (`owner`, `peer`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_pairing_offers_meta_v1` (`owner` TEXT NOT NULL, `version` INTEGER NOT NULL, `fetchedAt` INTEGER NOT NULL, `authoritative` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pairing_reconcile_cursor_v1` (`owner` TEXT NOT NULL, `peerCursor` TEXT NOT NULL, `intentCursor` TEXT NOT NULL, `offerCursor` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_access_v1` (`owner` TEXT NOT NULL, `mode` TEXT NOT NULL, `allowedJson` TEXT NOT NULL, `revision` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `retryAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_join_v1` (`owner` TEXT NOT NULL, `kind` TEXT NOT NULL, `value` TEXT NOT NULL, `channel` TEXT, `name` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settlement_generation_v1` (`id` INTEGER NOT NULL, `generation` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `run_marks_v1` (`owner` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `id` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `sourcePtsUs` INTEGER NOT NULL, `text` TEXT NOT NULL, `drawing` TEXT, `creator` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `sentAtMs` INTEGER, `retryAtMs` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `failed` INTEGER NOT NULL DEFAULT 0, `textRevision` INTEGER NOT NULL DEFAULT 0, `editText` TEXT, `editBaseRevision` INTEGER NOT NULL DEFAULT 0, `editId` TEXT, `audioBytes` INTEGER NOT NULL DEFAULT 0, `audioSha256` TEXT NOT NULL DEFAULT '', `audioParts` INTEGER NOT NULL DEFAULT 0, `audioDurationMs` INTEGER NOT NULL DEFAULT 0, `audioPreSkipSamples` INTEGER NOT NULL DEFAULT 0, `audioStem` TEXT NOT NULL DEFAULT '', `audioState` TEXT NOT NULL DEFAULT 'NONE', `autoAppended` INTEGER NOT NULL DEFAULT 0, `editError` TEXT, `createText` TEXT, `principalAccount` TEXT, `creatorAccount` TEXT, `principalVersion` INTEGER NOT NULL DEFAULT 0, `anchorScope` TEXT NOT NULL DEFAULT 'moment', PRIMARY KEY(`owner`, `riderId`, `sessionId`, `runId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `run_marks_cursor_v1` (`owner` TEXT NOT NULL, `seq` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `resetAtMs` INTEGER NOT NULL, `replayOwed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watch_invites_v1` (`owner` TEXT NOT NULL, `messageId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `state` TEXT NOT NULL, `riderId` TEXT, `runSessionId` TEXT, `runId` TEXT, `cameraId` TEXT, `leader` TEXT, `checkedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `run_voiceovers_v1` (`owner` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `id` TEXT NOT NULL, `creator` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `state` TEXT NOT NULL, `interrupted` TEXT, `truncatedMs` INTEGER, `durationMs` INTEGER NOT NULL, `audioBytes` INTEGER NOT NULL, `audioSha256` TEXT NOT NULL, `audioStem` TEXT NOT NULL, `timeline` TEXT, `deleted` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `sentAtMs` INTEGER, `retryAtMs` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `partsDone` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `playedAtMs` INTEGER NOT NULL DEFAULT 0, `faceJson` TEXT, `facePartsDone` INTEGER NOT NULL DEFAULT 0, `faceFetchedAtMs` INTEGER NOT NULL DEFAULT 0, `faceOmitted` INTEGER NOT NULL DEFAULT 0, `principalAccount` TEXT, `principalVersion` INTEGER NOT NULL DEFAULT -1, `caption` TEXT NOT NULL DEFAULT '', `captionRevision` INTEGER NOT NULL DEFAULT 0, `presentationKind` TEXT, PRIMARY KEY(`owner`, `riderId`, `sessionId`, `runId`, `id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `run_voiceovers_cursor_v1` (`owner` TEXT NOT NULL, `seq` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `resetAtMs` INTEGER NOT NULL, `replayOwed` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `demo_uploads_v1` (`owner` TEXT NOT NULL, `demoId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `importId` TEXT NOT NULL, `title` TEXT NOT NULL, `folderId` TEXT, `sourceUrl` TEXT, `sourceUri` TEXT NOT NULL, `sourceName` TEXT, `sourceSizeBytes` INTEGER NOT NULL, `quality` TEXT NOT NULL, `accountId` TEXT NOT NULL, `status` TEXT NOT NULL, `failure` TEXT, `version` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, `publishedAtMs` INTEGER, `runSourceJson` TEXT, `channelId` TEXT, PRIMARY KEY(`owner`, `demoId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_importId` ON `demo_uploads_v1` (`owner`, `importId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_requestId` ON `demo_uploads_v1` (`owner`, `requestId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_uploads_v1_owner_status` ON `demo_uploads_v1` (`owner`, `status`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `demo_copies_v1` (`owner` TEXT NOT NULL, `demoId` TEXT NOT NULL, `status` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `demoVersion` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `doneBytes` INTEGER NOT NULL, `projectionJson` TEXT, `metadataJson` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `demoId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_demo_copies_v1_owner_status` ON `demo_copies_v1` (`owner`, `status`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `speech_transcripts_v1` (`readerId` TEXT NOT NULL, `identityEpoch` INTEGER NOT NULL, `sourceKey` TEXT NOT NULL, `sourceKind` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `status` TEXT NOT NULL, `text` TEXT, `version` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `cachedAtMs` INTEGER NOT NULL, PRIMARY KEY(`readerId`, `identityEpoch`, `sourceKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_speech_transcripts_v1_reader` ON `speech_transcripts_v1` (`readerId`, `identityEpoch`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_comparisons_v1` (`owner` TEXT NOT NULL, `projectId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountEpoch` INTEGER NOT NULL, `serverRevision` INTEGER NOT NULL, `localRevision` INTEGER NOT NULL, `title` TEXT NOT NULL, `descriptorJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `conflictRevision` INTEGER NOT NULL DEFAULT 0, `conflictTitle` TEXT, `conflictDescriptorJson` TEXT, `conflictDeleted` INTEGER NOT NULL DEFAULT 0, `refusal` TEXT, `seq` INTEGER NOT NULL, PRIMARY KEY(`owner`, `projectId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_comparisons_v1_owner_deleted_createdAtMs` ON `saved_comparisons_v1` (`owner`, `deleted`, `createdAtMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_comparisons_v1_owner_dirty` ON `saved_comparisons_v1` (`owner`, `dirty`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_comparison_outbox_v1` (`owner` TEXT NOT NULL, `requestId` TEXT NOT NULL, `projectId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountEpoch` INTEGER NOT NULL, `kind` TEXT NOT NULL, `localRevision` INTEGER NOT NULL, `expectedServerRevision` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `sentAtMs` INTEGER, `retryAtMs` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`owner`, `requestId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_saved_comparison_outbox_v1_owner_projectId` ON `saved_comparison_outbox_v1` (`owner`, `projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_comparison_outbox_v1_owner_retryAtMs` ON `saved_comparison_outbox_v1` (`owner`, `retryAtMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_comparisons_cursor_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `accountEpoch` INTEGER NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`owner`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_account_state_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `messageId` TEXT NOT NULL, `bits` INTEGER NOT NULL, `stateSeq` INTEGER NOT NULL, PRIMARY KEY(`owner`, `accountId`, `groupId`, `generation`, `messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_account_outbox_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `opId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `messageId` TEXT NOT NULL, `bits` INTEGER NOT NULL, `refusal` TEXT, PRIMARY KEY(`owner`, `accountId`, `opId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_account_outbox_v1_owner_accountId_groupId_generation` ON `chat_account_outbox_v1` (`owner`, `accountId`, `groupId`, `generation`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_account_cursor_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `stateAfter` INTEGER NOT NULL, `contentAfter` INTEGER NOT NULL, `stateThrough` INTEGER, `contentThrough` INTEGER, `olderBefore` INTEGER, `olderDone` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`owner`, `accountId`, `groupId`, `generation`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_account_messages_v1` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `messageId` TEXT NOT NULL, `arrivalSeq` INTEGER NOT NULL, `selfAuthored` INTEGER NOT NULL, `published` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chat_account_messages_v1_owner_accountId_groupId_generation_messageId` ON `chat_account_messages_v1` (`owner`, `accountId`, `groupId`, `generation`, `messageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_account_actions_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `actionId` TEXT NOT NULL, `groupId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `throughAssociation` INTEGER NOT NULL, `throughArrival` INTEGER NOT NULL, `afterAssociation` INTEGER NOT NULL, `bits` INTEGER NOT NULL, PRIMARY KEY(`owner`, `accountId`, `actionId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_account_copies_v1` (`owner` TEXT NOT NULL, `accountId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `authorityEpoch` INTEGER NOT NULL, PRIMARY KEY(`owner`, `accountId`, `riderId`, `sessionId`, `runId`, `cameraId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotation_attachment_drafts_v1` (`owner` TEXT NOT NULL, `draftId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `bindingVersion` INTEGER NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `sourcePtsUs` INTEGER NOT NULL, `text` TEXT NOT NULL, `drawing` TEXT, `cueText` TEXT, `cueId` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `state` TEXT NOT NULL, `takeId` TEXT, `stem` TEXT, `bytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `preSkipSamples` INTEGER NOT NULL, `interrupted` INTEGER NOT NULL, `failure` TEXT, PRIMARY KEY(`owner`, `draftId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `run_mark_edit_ops_v1` (`owner` TEXT NOT NULL, `operationId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `markId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `bindingVersion` INTEGER NOT NULL, `expectedRevision` INTEGER NOT NULL, `text` TEXT NOT NULL, `localOrder` INTEGER NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `append` INTEGER NOT NULL, PRIMARY KEY(`owner`, `operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `speech_recognition_requests_v1` (`readerId` TEXT NOT NULL, `epoch` INTEGER NOT NULL, `sourceKey` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `requestId` TEXT NOT NULL, `pending` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `principalDeviceId` TEXT, `principalAccountId` TEXT, `principalBindingVersion` INTEGER, PRIMARY KEY(`readerId`, `epoch`, `sourceKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_speech_recognition_requests_v1_readerId_sourceKey_pending` ON `speech_recognition_requests_v1` (`readerId`, `sourceKey`, `pending`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_safe_output_jobs_v1` (`owner` TEXT NOT NULL, `outputId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `sourceDigest` TEXT NOT NULL, `sourceJson` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `stage` TEXT NOT NULL, `status` TEXT NOT NULL, `permitJson` TEXT, `inventoryJson` TEXT, `proofJson` TEXT, `publicationJson` TEXT, `failure` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `outputId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recording_safe_output_jobs_v1_owner_riderId_sessionId_runId_cameraId_sourceDigest` ON `recording_safe_output_jobs_v1` (`owner`, `riderId`, `sessionId`, `runId`, `cameraId`, `sourceDigest`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_safe_output_jobs_v1_owner_stage_outputId` ON `recording_safe_output_jobs_v1` (`owner`, `stage`, `outputId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_recording_safe_output_jobs_v1_owner_streamId` ON `recording_safe_output_jobs_v1` (`owner`, `streamId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_creation_sidecars_v1` (`owner` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `kind` TEXT NOT NULL, `importId` TEXT, `creatorAccountId` TEXT, `creatorBindingVersion` INTEGER, `identityEpoch` INTEGER, `channelId` TEXT, `generation` INTEGER, `selectionEpoch` INTEGER, `receiptId` TEXT, `creationDigest` TEXT NOT NULL, `assertionJson` TEXT, `status` TEXT NOT NULL, `receiptJson` TEXT, `refusalCode` TEXT, PRIMARY KEY(`owner`, `sessionId`, `runId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_review_creation_sidecars_v1_owner_importId` ON `review_creation_sidecars_v1` (`owner`, `importId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_review_creation_sidecars_v1_receiptId` ON `review_creation_sidecars_v1` (`receiptId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_cache_copies_v1` (`owner` TEXT NOT NULL, `cacheId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `cameraId` TEXT NOT NULL, `storageOwner` TEXT NOT NULL, `outputId` TEXT NOT NULL, `coverageVersion` INTEGER NOT NULL, `outputVersion` TEXT NOT NULL, `manifestDigest` TEXT NOT NULL, `manifestJson` TEXT NOT NULL, `outputBindingToken` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `attemptBindingVersion` INTEGER NOT NULL, `attemptIdentityEpoch` INTEGER NOT NULL, `attemptSelectionEpoch` INTEGER NOT NULL, `state` TEXT NOT NULL, `wanted` INTEGER NOT NULL, `failure` TEXT, `createdAtMs` INTEGER NOT NULL, `changedAtMs` INTEGER NOT NULL, PRIMARY KEY(`owner`, `cacheId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_review_cache_copies_v1_full_output` ON `review_cache_copies_v1` (`owner`, `accountId`, `channelId`, `generation`, `riderId`, `sessionId`, `runId`, `cameraId`, `storageOwner`, `outputId`, `coverageVersion`, `outputVersion`, `manifestDigest`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_cache_copies_v1_work` ON `review_cache_copies_v1` (`owner`, `accountId`, `state`, `cacheId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_cache_files_v1` (`owner` TEXT NOT NULL, `cacheId` TEXT NOT NULL, `fileId` TEXT NOT NULL, `kind` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `assetId` TEXT, `trackId` INTEGER, `partSequence` INTEGER, `sizeBytes` INTEGER NOT NULL, `sha256Hex` TEXT NOT NULL, `state` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `parentFileId` TEXT, PRIMARY KEY(`owner`, `cacheId`, `fileId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_review_cache_files_v1_path` ON `review_cache_files_v1` (`owner`, `relativePath`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `backup_archives_v1` (`archiveId` TEXT NOT NULL, `format` TEXT NOT NULL, `formatVersion` INTEGER NOT NULL, `capturedAtMs` INTEGER NOT NULL, `importedAtMs` INTEGER NOT NULL, `mediaIncluded` INTEGER NOT NULL, `entries` INTEGER NOT NULL, `files` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `remoteOnly` INTEGER NOT NULL, `pendingBytes` INTEGER NOT NULL, `manifestSha256` TEXT NOT NULL, `contentSha256` TEXT NOT NULL, `originArchiveId` TEXT, PRIMARY KEY(`archiveId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `backup_entries_v1` (`archiveId` TEXT NOT NULL, `entryId` TEXT NOT NULL, `type` TEXT NOT NULL, `logicalId` TEXT NOT NULL, `path` TEXT, `bytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `media` INTEGER NOT NULL, `availability` TEXT NOT NULL, PRIMARY KEY(`archiveId`, `entryId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_backup_entries_v1_archiveId_type` ON `backup_entries_v1` (`archiveId`, `type`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_folders_v1` (`scope` TEXT NOT NULL, `id` TEXT NOT NULL, `parentId` TEXT, `name` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_folders_v1_scope_parentId` ON `library_folders_v1` (`scope`, `parentId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_members_v1` (`scope` TEXT NOT NULL, `folderId` TEXT NOT NULL, `ref` TEXT NOT NULL, PRIMARY KEY(`scope`, `folderId`, `ref`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_members_v1_scope_ref` ON `library_members_v1` (`scope`, `ref`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `demo_items_v1` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `uploaderId` TEXT NOT NULL, `uploaderName` TEXT NOT NULL, `sourceUrl` TEXT, `durationUs` INTEGER NOT NULL, `bytes` INTEGER NOT NULL, `cameraId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `version` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `trashedAt` INTEGER, `audio` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_cursor_v1` (`scope` TEXT NOT NULL, `upTo` INTEGER NOT NULL, `pulledAtMs` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_ops_v1` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scope` TEXT NOT NULL, `opId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `ackUpTo` INTEGER)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_library_ops_v1_opId` ON `library_ops_v1` (`opId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_library_ops_v1_scope_seq` ON `library_ops_v1` (`scope`, `seq`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_file_transfers_v1` (`owner` TEXT NOT NULL, `fileId` TEXT NOT NULL, `direction` TEXT NOT NULL, `groupId` TEXT NOT NULL, `messageId` TEXT NOT NULL, `uri` TEXT, `target` TEXT, `doneBits` BLOB NOT NULL, `doneCount` INTEGER NOT NULL, `state` TEXT NOT NULL, `error` TEXT, `updatedAtMs` INTEGER NOT NULL, `pendingIdx` INTEGER, `pendingPlainSha` TEXT, PRIMARY KEY(`owner`, `fileId`, `direction`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `chat_file_transfers_v1_message` ON `chat_file_transfers_v1` (`owner`, `messageId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_items_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `ordinal` INTEGER NOT NULL, `publicationSeq` INTEGER, `origin` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `sourceSeq` INTEGER NOT NULL, `section` TEXT NOT NULL, `authorAccount` TEXT, `replyKind` TEXT, `replyId` TEXT, `mentionsJson` TEXT NOT NULL DEFAULT '[]', `recordingType` TEXT, `anchorScope` TEXT NOT NULL DEFAULT 'moment', `cameraId` TEXT NOT NULL DEFAULT '', `streamId` TEXT NOT NULL DEFAULT '', `sourcePtsUs` INTEGER NOT NULL DEFAULT 0, `endCameraId` TEXT, `endStreamId` TEXT, `endPtsUs` INTEGER, `authorDevice` TEXT, `authorName` TEXT, `createdAtMs` INTEGER, `durationMs` INTEGER, PRIMARY KEY(`ns`, `threadId`, `kind`, `sourceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_cards_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `channelId` TEXT, `generation` INTEGER, `firstPublicationSeq` INTEGER, `activitySeq` INTEGER NOT NULL, `liveCount` INTEGER NOT NULL, `recordingCount` INTEGER NOT NULL, `unreadCount` INTEGER, `openKind` TEXT, `openId` TEXT, `latestKind` TEXT, `latestId` TEXT, `hidden` INTEGER NOT NULL, `title` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`ns`, `threadId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_seen_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `seenAtMs` INTEGER NOT NULL, PRIMARY KEY(`ns`, `threadId`, `kind`, `sourceId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_read_cutoffs_v1` (`ns` TEXT NOT NULL, `channelId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `allReadSeq` INTEGER NOT NULL, `admissionSeq` INTEGER NOT NULL, PRIMARY KEY(`ns`, `channelId`, `generation`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_ops_v1` (`ns` TEXT NOT NULL, `operationId` TEXT NOT NULL, `type` TEXT NOT NULL, `riderId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `runId` TEXT NOT NULL, `refKind` TEXT, `refId` TEXT, `threadId` TEXT, `body` TEXT NOT NULL, `status` TEXT NOT NULL, `error` TEXT, `accountId` TEXT NOT NULL, `bindingVersion` INTEGER NOT NULL, `scopeGroup` TEXT, `scopeGeneration` INTEGER, `localOrder` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `retryAtMs` INTEGER NOT NULL DEFAULT 0, `attempts` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`ns`, `operationId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_cursors_v1` (`ns` TEXT NOT NULL, `stream` TEXT NOT NULL, `after` INTEGER NOT NULL, `through` INTEGER NOT NULL, `snapshot` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`ns`, `stream`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_thread_dirty_v1` (`ns` TEXT NOT NULL, `threadId` TEXT NOT NULL, `riderId` TEXT, `sessionId` TEXT, `runId` TEXT, `scopeGroup` TEXT, `scopeGeneration` INTEGER, `markedAtMs` INTEGER NOT NULL, `refsJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`ns`, `threadId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7bef8d56ef32e1ef4439b9fb13478edd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `album_run_sources_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `clip_reviews_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `clip_review_marks_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `clip_trims_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `run_trims_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_rotations_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `trusted_peers_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `pairing_acceptances_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `pairing_scanner_intents_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `pairing_revocations_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_states_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_session_owners_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `interval_executions_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `interval_commands_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `rider_plans_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `rider_plan_targets_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_state_objects_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `rider_delivery_ledger_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `trusted_time_mappings_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_streams_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_tracks_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_assets_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `original_upload_intents_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_recovery_cursors_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `codec_capabilities_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_asset_timing_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_stream_timing_invalid_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_stream_timing_final_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `media_stream_timing_invalid_ack_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_walks_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_run_cache_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_access_fences_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_manifest_checks_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_hidden_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_checks_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_plan_index_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_copy_state_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_copies_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_copy_streams_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_stream_authority_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `album_names_v2`")
        connection.execSQL("DROP TABLE IF EXISTS `preview_leases_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `album_lifecycle_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `media_retention_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `rider_target_settings_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `clip_metadata_sync_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `clip_metadata_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `clip_note_editors_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `cue_cards_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `album_imports_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_voice_chunks_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_blobs_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_members_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_sync_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_tombstones_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_file_deletions_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_reservations_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_group_fences_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_pending_sends_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_acks_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_roster_groups_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_roster_members_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `control_authority_bindings_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_run_authorities_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `issuer_withdrawals_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `issuer_admission_epochs_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_pairing_offers_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_pairing_offers_meta_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `pairing_reconcile_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `camera_access_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_join_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `settlement_generation_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `run_marks_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `run_marks_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `watch_invites_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `run_voiceovers_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `run_voiceovers_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `demo_uploads_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `demo_copies_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `speech_transcripts_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_comparisons_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_comparison_outbox_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_comparisons_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_account_state_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_account_outbox_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_account_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_account_messages_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_account_actions_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `album_account_copies_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `annotation_attachment_drafts_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `run_mark_edit_ops_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `speech_recognition_requests_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_safe_output_jobs_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `review_creation_sidecars_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `review_cache_copies_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `review_cache_files_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `backup_archives_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `backup_entries_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `library_folders_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `library_members_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `demo_items_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `library_cursor_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `library_ops_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_file_transfers_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_items_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_cards_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_seen_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_read_cutoffs_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_ops_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_cursors_v1`")
        connection.execSQL("DROP TABLE IF EXISTS `video_thread_dirty_v1`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAlbumRunSourcesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumRunSourcesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunSourcesV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunSourcesV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunSourcesV1.put("fileImport", TableInfo.Column("fileImport", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumRunSourcesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumRunSourcesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumRunSourcesV1: TableInfo = TableInfo("album_run_sources_v1", _columnsAlbumRunSourcesV1, _foreignKeysAlbumRunSourcesV1, _indicesAlbumRunSourcesV1)
        val _existingAlbumRunSourcesV1: TableInfo = read(connection, "album_run_sources_v1")
        if (!_infoAlbumRunSourcesV1.equals(_existingAlbumRunSourcesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """album_run_sources_v1.
              | Expected:
              |""".trimMargin() + _infoAlbumRunSourcesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumRunSourcesV1)
        }
        val _columnsClipReviewsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipReviewsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewsV1.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewsV1.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewsV1.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipReviewsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipReviewsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipReviewsV1: TableInfo = TableInfo("clip_reviews_v1", _columnsClipReviewsV1, _foreignKeysClipReviewsV1, _indicesClipReviewsV1)
        val _existingClipReviewsV1: TableInfo = read(connection, "clip_reviews_v1")
        if (!_infoClipReviewsV1.equals(_existingClipReviewsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """clip_reviews_v1.
              | Expected:
              |""".trimMargin() + _infoClipReviewsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingClipReviewsV1)
        }
        val _columnsClipReviewMarksV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipReviewMarksV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("id", TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("sourcePtsUs", TableInfo.Column("sourcePtsUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipReviewMarksV1.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipReviewMarksV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipReviewMarksV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipReviewMarksV1: TableInfo = TableInfo("clip_review_marks_v1", _columnsClipReviewMarksV1, _foreignKeysClipReviewMarksV1, _indicesClipReviewMarksV1)
        val _existingClipReviewMarksV1: TableInfo = read(connection, "clip_review_marks_v1")
        if (!_infoClipReviewMarksV1.equals(_existingClipReviewMarksV1)) {
          return RoomOpenDelegate.ValidationResult(false, """clip_review_marks_v1.
              | Expected:
              |""".trimMargin() + _infoClipReviewMarksV1 + """
              |
              | Found:
              |""".trimMargin() + _existingClipReviewMarksV1)
        }
        val _columnsClipTrimsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipTrimsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("suggestedJson", TableInfo.Column("suggestedJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("streamId", TableInfo.Column("streamId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("fromPtsUs", TableInfo.Column("fromPtsUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("toPtsUs", TableInfo.Column("toPtsUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("algorithmVersion", TableInfo.Column("algorithmVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipTrimsV1.put("frameJson", TableInfo.Column("frameJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipTrimsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipTrimsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipTrimsV1: TableInfo = TableInfo("clip_trims_v1", _columnsClipTrimsV1, _foreignKeysClipTrimsV1, _indicesClipTrimsV1)
        val _existingClipTrimsV1: TableInfo = read(connection, "clip_trims_v1")
        if (!_infoClipTrimsV1.equals(_existingClipTrimsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """clip_trims_v1.
              | Expected:
              |""".trimMargin() + _infoClipTrimsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingClipTrimsV1)
        }
        val _columnsRunTrimsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunTrimsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunTrimsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunTrimsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunTrimsV1.put("fromMs", TableInfo.Column("fromMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunTrimsV1.put("toMs", TableInfo.Column("toMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRunTrimsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunTrimsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunTrimsV1: TableInfo = TableInfo("run_trims_v1", _columnsRunTrimsV1, _foreignKeysRunTrimsV1, _indicesRunTrimsV1)
        val _existingRunTrimsV1: TableInfo = read(connection, "run_trims_v1")
        if (!_infoRunTrimsV1.equals(_existingRunTrimsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """run_trims_v1.
              | Expected:
              |""".trimMargin() + _infoRunTrimsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRunTrimsV1)
        }
        val _columnsCameraRotationsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraRotationsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRotationsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRotationsV1.put("rotation", TableInfo.Column("rotation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRotationsV1.put("setAtMs", TableInfo.Column("setAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraRotationsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraRotationsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCameraRotationsV1: TableInfo = TableInfo("camera_rotations_v1", _columnsCameraRotationsV1, _foreignKeysCameraRotationsV1, _indicesCameraRotationsV1)
        val _existingCameraRotationsV1: TableInfo = read(connection, "camera_rotations_v1")
        if (!_infoCameraRotationsV1.equals(_existingCameraRotationsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_rotations_v1.
              | Expected:
              |""".trimMargin() + _infoCameraRotationsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraRotationsV1)
        }
        val _columnsTrustedPeersV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrustedPeersV2.put("peerDeviceId", TableInfo.Column("peerDeviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("peerPublicSpkiBase64", TableInfo.Column("peerPublicSpkiBase64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("ltkWrapped", TableInfo.Column("ltkWrapped", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("peerPlatform", TableInfo.Column("peerPlatform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("pairedAt", TableInfo.Column("pairedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("revokedAt", TableInfo.Column("revokedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("proofPutPending", TableInfo.Column("proofPutPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("provenance", TableInfo.Column("provenance", "TEXT", true, 0, "'legacy'", TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("retiredAt", TableInfo.Column("retiredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("retireReason", TableInfo.Column("retireReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedPeersV2.put("proofTombstoned", TableInfo.Column("proofTombstoned", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrustedPeersV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrustedPeersV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrustedPeersV2: TableInfo = TableInfo("trusted_peers_v2", _columnsTrustedPeersV2, _foreignKeysTrustedPeersV2, _indicesTrustedPeersV2)
        val _existingTrustedPeersV2: TableInfo = read(connection, "trusted_peers_v2")
        if (!_infoTrustedPeersV2.equals(_existingTrustedPeersV2)) {
          return RoomOpenDelegate.ValidationResult(false, """trusted_peers_v2.
              | Expected:
              |""".trimMargin() + _infoTrustedPeersV2 + """
              |
              | Found:
              |""".trimMargin() + _existingTrustedPeersV2)
        }
        val _columnsPairingAcceptancesV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPairingAcceptancesV2.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingAcceptancesV2.put("peerDeviceId", TableInfo.Column("peerDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingAcceptancesV2.put("peerPublicSpkiBase64", TableInfo.Column("peerPublicSpkiBase64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingAcceptancesV2.put("requestWire", TableInfo.Column("requestWire", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingAcceptancesV2.put("responseWire", TableInfo.Column("responseWire", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingAcceptancesV2.put("acceptedAt", TableInfo.Column("acceptedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPairingAcceptancesV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPairingAcceptancesV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPairingAcceptancesV2: TableInfo = TableInfo("pairing_acceptances_v2", _columnsPairingAcceptancesV2, _foreignKeysPairingAcceptancesV2, _indicesPairingAcceptancesV2)
        val _existingPairingAcceptancesV2: TableInfo = read(connection, "pairing_acceptances_v2")
        if (!_infoPairingAcceptancesV2.equals(_existingPairingAcceptancesV2)) {
          return RoomOpenDelegate.ValidationResult(false, """pairing_acceptances_v2.
              | Expected:
              |""".trimMargin() + _infoPairingAcceptancesV2 + """
              |
              | Found:
              |""".trimMargin() + _existingPairingAcceptancesV2)
        }
        val _columnsPairingScannerIntentsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPairingScannerIntentsV2.put("requestId", TableInfo.Column("requestId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("scannerDeviceId", TableInfo.Column("scannerDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("hostDeviceId", TableInfo.Column("hostDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("hostPublicSpkiBase64", TableInfo.Column("hostPublicSpkiBase64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("requestWire", TableInfo.Column("requestWire", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("qrWrapped", TableInfo.Column("qrWrapped", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("responseWire", TableInfo.Column("responseWire", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingScannerIntentsV2.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPairingScannerIntentsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPairingScannerIntentsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPairingScannerIntentsV2: TableInfo = TableInfo("pairing_scanner_intents_v2", _columnsPairingScannerIntentsV2, _foreignKeysPairingScannerIntentsV2, _indicesPairingScannerIntentsV2)
        val _existingPairingScannerIntentsV2: TableInfo = read(connection, "pairing_scanner_intents_v2")
        if (!_infoPairingScannerIntentsV2.equals(_existingPairingScannerIntentsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """pairing_scanner_intents_v2.
              | Expected:
              |""".trimMargin() + _infoPairingScannerIntentsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingPairingScannerIntentsV2)
        }
        val _columnsPairingRevocationsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPairingRevocationsV2.put("peerDeviceId", TableInfo.Column("peerDeviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRevocationsV2.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRevocationsV2.put("proofWrapped", TableInfo.Column("proofWrapped", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRevocationsV2.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRevocationsV2.put("putPending", TableInfo.Column("putPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingRevocationsV2.put("settledAt", TableInfo.Column("settledAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPairingRevocationsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPairingRevocationsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPairingRevocationsV2: TableInfo = TableInfo("pairing_revocations_v2", _columnsPairingRevocationsV2, _foreignKeysPairingRevocationsV2, _indicesPairingRevocationsV2)
        val _existingPairingRevocationsV2: TableInfo = read(connection, "pairing_revocations_v2")
        if (!_infoPairingRevocationsV2.equals(_existingPairingRevocationsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """pairing_revocations_v2.
              | Expected:
              |""".trimMargin() + _infoPairingRevocationsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingPairingRevocationsV2)
        }
        val _columnsCameraStatesV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraStatesV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraStatesV2.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraStatesV2.put("pendingSync", TableInfo.Column("pendingSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraStatesV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraStatesV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraStatesV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCameraStatesV2: TableInfo = TableInfo("camera_states_v2", _columnsCameraStatesV2, _foreignKeysCameraStatesV2, _indicesCameraStatesV2)
        val _existingCameraStatesV2: TableInfo = read(connection, "camera_states_v2")
        if (!_infoCameraStatesV2.equals(_existingCameraStatesV2)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_states_v2.
              | Expected:
              |""".trimMargin() + _infoCameraStatesV2 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraStatesV2)
        }
        val _columnsCameraSessionOwnersV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraSessionOwnersV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraSessionOwnersV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraSessionOwnersV2.put("riderDeviceId", TableInfo.Column("riderDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraSessionOwnersV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraSessionOwnersV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCameraSessionOwnersV2.add(TableInfo.Index("index_camera_session_owners_v2_cameraId_sessionId_riderDeviceId", true, listOf("cameraId", "sessionId", "riderDeviceId"), listOf("ASC", "ASC", "ASC")))
        val _infoCameraSessionOwnersV2: TableInfo = TableInfo("camera_session_owners_v2", _columnsCameraSessionOwnersV2, _foreignKeysCameraSessionOwnersV2, _indicesCameraSessionOwnersV2)
        val _existingCameraSessionOwnersV2: TableInfo = read(connection, "camera_session_owners_v2")
        if (!_infoCameraSessionOwnersV2.equals(_existingCameraSessionOwnersV2)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_session_owners_v2.
              | Expected:
              |""".trimMargin() + _infoCameraSessionOwnersV2 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraSessionOwnersV2)
        }
        val _columnsIntervalExecutionsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIntervalExecutionsV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("boundaryPending", TableInfo.Column("boundaryPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("pendingSync", TableInfo.Column("pendingSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalExecutionsV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIntervalExecutionsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIntervalExecutionsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIntervalExecutionsV2: TableInfo = TableInfo("interval_executions_v2", _columnsIntervalExecutionsV2, _foreignKeysIntervalExecutionsV2, _indicesIntervalExecutionsV2)
        val _existingIntervalExecutionsV2: TableInfo = read(connection, "interval_executions_v2")
        if (!_infoIntervalExecutionsV2.equals(_existingIntervalExecutionsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """interval_executions_v2.
              | Expected:
              |""".trimMargin() + _infoIntervalExecutionsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingIntervalExecutionsV2)
        }
        val _columnsIntervalCommandsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIntervalCommandsV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("runIdKey", TableInfo.Column("runIdKey", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("commandId", TableInfo.Column("commandId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("objectRevision", TableInfo.Column("objectRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("disposition", TableInfo.Column("disposition", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("cameraRevision", TableInfo.Column("cameraRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("pendingSync", TableInfo.Column("pendingSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIntervalCommandsV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIntervalCommandsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIntervalCommandsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIntervalCommandsV2: TableInfo = TableInfo("interval_commands_v2", _columnsIntervalCommandsV2, _foreignKeysIntervalCommandsV2, _indicesIntervalCommandsV2)
        val _existingIntervalCommandsV2: TableInfo = read(connection, "interval_commands_v2")
        if (!_infoIntervalCommandsV2.equals(_existingIntervalCommandsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """interval_commands_v2.
              | Expected:
              |""".trimMargin() + _infoIntervalCommandsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingIntervalCommandsV2)
        }
        val _columnsRiderPlansV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRiderPlansV2.put("localOrder", TableInfo.Column("localOrder", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("riderDeviceId", TableInfo.Column("riderDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("planRevision", TableInfo.Column("planRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("pendingSync", TableInfo.Column("pendingSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("folderId", TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlansV2.put("saveToDemo", TableInfo.Column("saveToDemo", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRiderPlansV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRiderPlansV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRiderPlansV2: TableInfo = TableInfo("rider_plans_v2", _columnsRiderPlansV2, _foreignKeysRiderPlansV2, _indicesRiderPlansV2)
        val _existingRiderPlansV2: TableInfo = read(connection, "rider_plans_v2")
        if (!_infoRiderPlansV2.equals(_existingRiderPlansV2)) {
          return RoomOpenDelegate.ValidationResult(false, """rider_plans_v2.
              | Expected:
              |""".trimMargin() + _infoRiderPlansV2 + """
              |
              | Found:
              |""".trimMargin() + _existingRiderPlansV2)
        }
        val _columnsRiderPlanTargetsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRiderPlanTargetsV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlanTargetsV2.put("runId", TableInfo.Column("runId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderPlanTargetsV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRiderPlanTargetsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRiderPlanTargetsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRiderPlanTargetsV2: TableInfo = TableInfo("rider_plan_targets_v2", _columnsRiderPlanTargetsV2, _foreignKeysRiderPlanTargetsV2, _indicesRiderPlanTargetsV2)
        val _existingRiderPlanTargetsV2: TableInfo = read(connection, "rider_plan_targets_v2")
        if (!_infoRiderPlanTargetsV2.equals(_existingRiderPlanTargetsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """rider_plan_targets_v2.
              | Expected:
              |""".trimMargin() + _infoRiderPlanTargetsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingRiderPlanTargetsV2)
        }
        val _columnsRemoteStateObjectsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteStateObjectsV2.put("writerDeviceId", TableInfo.Column("writerDeviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStateObjectsV2.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStateObjectsV2.put("objectId", TableInfo.Column("objectId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStateObjectsV2.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemoteStateObjectsV2.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemoteStateObjectsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteStateObjectsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteStateObjectsV2: TableInfo = TableInfo("remote_state_objects_v2", _columnsRemoteStateObjectsV2, _foreignKeysRemoteStateObjectsV2, _indicesRemoteStateObjectsV2)
        val _existingRemoteStateObjectsV2: TableInfo = read(connection, "remote_state_objects_v2")
        if (!_infoRemoteStateObjectsV2.equals(_existingRemoteStateObjectsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """remote_state_objects_v2.
              | Expected:
              |""".trimMargin() + _infoRemoteStateObjectsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingRemoteStateObjectsV2)
        }
        val _columnsRiderDeliveryLedgerV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRiderDeliveryLedgerV2.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("commandId", TableInfo.Column("commandId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("targetCameraId", TableInfo.Column("targetCameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("canonicalCommand", TableInfo.Column("canonicalCommand", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("signatureBase64", TableInfo.Column("signatureBase64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("acceptedSequence", TableInfo.Column("acceptedSequence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("rejectedStatus", TableInfo.Column("rejectedStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderDeliveryLedgerV2.put("rejectedCode", TableInfo.Column("rejectedCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRiderDeliveryLedgerV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRiderDeliveryLedgerV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRiderDeliveryLedgerV2.add(TableInfo.Index("index_rider_delivery_ledger_v2_ordinal", false, listOf("ordinal"), listOf("ASC")))
        _indicesRiderDeliveryLedgerV2.add(TableInfo.Index("index_rider_delivery_ledger_v2_sessionId", false, listOf("sessionId"), listOf("ASC")))
        _indicesRiderDeliveryLedgerV2.add(TableInfo.Index("index_rider_delivery_ledger_v2_sessionId_runId_commandId_targetCameraId", true, listOf("sessionId", "runId", "commandId", "targetCameraId"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesRiderDeliveryLedgerV2.add(TableInfo.Index("index_rider_delivery_ledger_v2_sessionId_state", false, listOf("sessionId", "state"), listOf("ASC", "ASC")))
        _indicesRiderDeliveryLedgerV2.add(TableInfo.Index("index_rider_delivery_ledger_v2_state", false, listOf("state"), listOf("ASC")))
        _indicesRiderDeliveryLedgerV2.add(TableInfo.Index("index_rider_delivery_ledger_v2_targetCameraId_state", false, listOf("targetCameraId", "state"), listOf("ASC", "ASC")))
        val _infoRiderDeliveryLedgerV2: TableInfo = TableInfo("rider_delivery_ledger_v2", _columnsRiderDeliveryLedgerV2, _foreignKeysRiderDeliveryLedgerV2, _indicesRiderDeliveryLedgerV2)
        val _existingRiderDeliveryLedgerV2: TableInfo = read(connection, "rider_delivery_ledger_v2")
        if (!_infoRiderDeliveryLedgerV2.equals(_existingRiderDeliveryLedgerV2)) {
          return RoomOpenDelegate.ValidationResult(false, """rider_delivery_ledger_v2.
              | Expected:
              |""".trimMargin() + _infoRiderDeliveryLedgerV2 + """
              |
              | Found:
              |""".trimMargin() + _existingRiderDeliveryLedgerV2)
        }
        val _columnsTrustedTimeMappingsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrustedTimeMappingsV2.put("sourceDeviceId", TableInfo.Column("sourceDeviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedTimeMappingsV2.put("sourceBootId", TableInfo.Column("sourceBootId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedTimeMappingsV2.put("cameraBootId", TableInfo.Column("cameraBootId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedTimeMappingsV2.put("cameraMinusSourceMs", TableInfo.Column("cameraMinusSourceMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedTimeMappingsV2.put("uncertaintyMs", TableInfo.Column("uncertaintyMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrustedTimeMappingsV2.put("measuredAtCameraElapsedMs", TableInfo.Column("measuredAtCameraElapsedMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrustedTimeMappingsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrustedTimeMappingsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrustedTimeMappingsV2: TableInfo = TableInfo("trusted_time_mappings_v2", _columnsTrustedTimeMappingsV2, _foreignKeysTrustedTimeMappingsV2, _indicesTrustedTimeMappingsV2)
        val _existingTrustedTimeMappingsV2: TableInfo = read(connection, "trusted_time_mappings_v2")
        if (!_infoTrustedTimeMappingsV2.equals(_existingTrustedTimeMappingsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """trusted_time_mappings_v2.
              | Expected:
              |""".trimMargin() + _infoTrustedTimeMappingsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingTrustedTimeMappingsV2)
        }
        val _columnsMediaStreamsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaStreamsV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("executionId", TableInfo.Column("executionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("codecMime", TableInfo.Column("codecMime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("audioEnabled", TableInfo.Column("audioEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("bootId", TableInfo.Column("bootId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("startedElapsedMs", TableInfo.Column("startedElapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("endedElapsedMs", TableInfo.Column("endedElapsedMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("endReason", TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamsV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaStreamsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaStreamsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaStreamsV2: TableInfo = TableInfo("media_streams_v2", _columnsMediaStreamsV2, _foreignKeysMediaStreamsV2, _indicesMediaStreamsV2)
        val _existingMediaStreamsV2: TableInfo = read(connection, "media_streams_v2")
        if (!_infoMediaStreamsV2.equals(_existingMediaStreamsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_streams_v2.
              | Expected:
              |""".trimMargin() + _infoMediaStreamsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaStreamsV2)
        }
        val _columnsMediaTracksV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaTracksV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaTracksV2.put("trackId", TableInfo.Column("trackId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaTracksV2.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaTracksV2.put("codecs", TableInfo.Column("codecs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaTracksV2.put("timescale", TableInfo.Column("timescale", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaTracksV2.put("initAssetId", TableInfo.Column("initAssetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaTracksV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaTracksV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaTracksV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaTracksV2: TableInfo = TableInfo("media_tracks_v2", _columnsMediaTracksV2, _foreignKeysMediaTracksV2, _indicesMediaTracksV2)
        val _existingMediaTracksV2: TableInfo = read(connection, "media_tracks_v2")
        if (!_infoMediaTracksV2.equals(_existingMediaTracksV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_tracks_v2.
              | Expected:
              |""".trimMargin() + _infoMediaTracksV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaTracksV2)
        }
        val _columnsMediaAssetsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaAssetsV2.put("captureOrdinal", TableInfo.Column("captureOrdinal", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("assetId", TableInfo.Column("assetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("trackId", TableInfo.Column("trackId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("segmentSequence", TableInfo.Column("segmentSequence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("partSequence", TableInfo.Column("partSequence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("independent", TableInfo.Column("independent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("dependencyStartPart", TableInfo.Column("dependencyStartPart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("decodeStartTicks", TableInfo.Column("decodeStartTicks", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("durationTicks", TableInfo.Column("durationTicks", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("firstSampleElapsedUs", TableInfo.Column("firstSampleElapsedUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("lastSampleElapsedUs", TableInfo.Column("lastSampleElapsedUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("sha256Hex", TableInfo.Column("sha256Hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetsV2.put("sealedElapsedMs", TableInfo.Column("sealedElapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaAssetsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaAssetsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMediaAssetsV2.add(TableInfo.Index("index_media_assets_v2_assetId", true, listOf("assetId"), listOf("ASC")))
        val _infoMediaAssetsV2: TableInfo = TableInfo("media_assets_v2", _columnsMediaAssetsV2, _foreignKeysMediaAssetsV2, _indicesMediaAssetsV2)
        val _existingMediaAssetsV2: TableInfo = read(connection, "media_assets_v2")
        if (!_infoMediaAssetsV2.equals(_existingMediaAssetsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_assets_v2.
              | Expected:
              |""".trimMargin() + _infoMediaAssetsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaAssetsV2)
        }
        val _columnsOriginalUploadIntentsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOriginalUploadIntentsV2.put("assetId", TableInfo.Column("assetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("expectedCrc64", TableInfo.Column("expectedCrc64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptId", TableInfo.Column("receiptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptOwner", TableInfo.Column("receiptOwner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptIdentityDigest", TableInfo.Column("receiptIdentityDigest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptObjectKey", TableInfo.Column("receiptObjectKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptCrc64", TableInfo.Column("receiptCrc64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptVerifiedBy", TableInfo.Column("receiptVerifiedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptVerifiedAtMs", TableInfo.Column("receiptVerifiedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("location", TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptLocation", TableInfo.Column("receiptLocation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOriginalUploadIntentsV2.put("receiptEtag", TableInfo.Column("receiptEtag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOriginalUploadIntentsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOriginalUploadIntentsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOriginalUploadIntentsV2: TableInfo = TableInfo("original_upload_intents_v2", _columnsOriginalUploadIntentsV2, _foreignKeysOriginalUploadIntentsV2, _indicesOriginalUploadIntentsV2)
        val _existingOriginalUploadIntentsV2: TableInfo = read(connection, "original_upload_intents_v2")
        if (!_infoOriginalUploadIntentsV2.equals(_existingOriginalUploadIntentsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """original_upload_intents_v2.
              | Expected:
              |""".trimMargin() + _infoOriginalUploadIntentsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingOriginalUploadIntentsV2)
        }
        val _columnsMediaRecoveryCursorsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaRecoveryCursorsV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaRecoveryCursorsV2.put("stagedAfterOrdinal", TableInfo.Column("stagedAfterOrdinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaRecoveryCursorsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaRecoveryCursorsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaRecoveryCursorsV2: TableInfo = TableInfo("media_recovery_cursors_v2", _columnsMediaRecoveryCursorsV2, _foreignKeysMediaRecoveryCursorsV2, _indicesMediaRecoveryCursorsV2)
        val _existingMediaRecoveryCursorsV2: TableInfo = read(connection, "media_recovery_cursors_v2")
        if (!_infoMediaRecoveryCursorsV2.equals(_existingMediaRecoveryCursorsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_recovery_cursors_v2.
              | Expected:
              |""".trimMargin() + _infoMediaRecoveryCursorsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaRecoveryCursorsV2)
        }
        val _columnsCodecCapabilitiesV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCodecCapabilitiesV2.put("buildFingerprint", TableInfo.Column("buildFingerprint", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("appVersionCode", TableInfo.Column("appVersionCode", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("mime", TableInfo.Column("mime", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("specKey", TableInfo.Column("specKey", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("encoderName", TableInfo.Column("encoderName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("probedAtMs", TableInfo.Column("probedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCodecCapabilitiesV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCodecCapabilitiesV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCodecCapabilitiesV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCodecCapabilitiesV2: TableInfo = TableInfo("codec_capabilities_v2", _columnsCodecCapabilitiesV2, _foreignKeysCodecCapabilitiesV2, _indicesCodecCapabilitiesV2)
        val _existingCodecCapabilitiesV2: TableInfo = read(connection, "codec_capabilities_v2")
        if (!_infoCodecCapabilitiesV2.equals(_existingCodecCapabilitiesV2)) {
          return RoomOpenDelegate.ValidationResult(false, """codec_capabilities_v2.
              | Expected:
              |""".trimMargin() + _infoCodecCapabilitiesV2 + """
              |
              | Found:
              |""".trimMargin() + _existingCodecCapabilitiesV2)
        }
        val _columnsMediaAssetTimingV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaAssetTimingV2.put("assetId", TableInfo.Column("assetId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetTimingV2.put("provenance", TableInfo.Column("provenance", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetTimingV2.put("policyVersion", TableInfo.Column("policyVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetTimingV2.put("errorBoundUs", TableInfo.Column("errorBoundUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssetTimingV2.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaAssetTimingV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMediaAssetTimingV2.add(TableInfo.ForeignKey("media_assets_v2", "RESTRICT", "RESTRICT", listOf("assetId"), listOf("assetId")))
        val _indicesMediaAssetTimingV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaAssetTimingV2: TableInfo = TableInfo("media_asset_timing_v2", _columnsMediaAssetTimingV2, _foreignKeysMediaAssetTimingV2, _indicesMediaAssetTimingV2)
        val _existingMediaAssetTimingV2: TableInfo = read(connection, "media_asset_timing_v2")
        if (!_infoMediaAssetTimingV2.equals(_existingMediaAssetTimingV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_asset_timing_v2.
              | Expected:
              |""".trimMargin() + _infoMediaAssetTimingV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaAssetTimingV2)
        }
        val _columnsMediaStreamTimingInvalidV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaStreamTimingInvalidV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamTimingInvalidV2.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamTimingInvalidV2.put("recordedElapsedMs", TableInfo.Column("recordedElapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaStreamTimingInvalidV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMediaStreamTimingInvalidV2.add(TableInfo.ForeignKey("media_streams_v2", "RESTRICT", "RESTRICT", listOf("streamId"), listOf("streamId")))
        val _indicesMediaStreamTimingInvalidV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaStreamTimingInvalidV2: TableInfo = TableInfo("media_stream_timing_invalid_v2", _columnsMediaStreamTimingInvalidV2, _foreignKeysMediaStreamTimingInvalidV2, _indicesMediaStreamTimingInvalidV2)
        val _existingMediaStreamTimingInvalidV2: TableInfo = read(connection, "media_stream_timing_invalid_v2")
        if (!_infoMediaStreamTimingInvalidV2.equals(_existingMediaStreamTimingInvalidV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_stream_timing_invalid_v2.
              | Expected:
              |""".trimMargin() + _infoMediaStreamTimingInvalidV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaStreamTimingInvalidV2)
        }
        val _columnsMediaStreamTimingFinalV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaStreamTimingFinalV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamTimingFinalV2.put("finalisedElapsedMs", TableInfo.Column("finalisedElapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaStreamTimingFinalV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMediaStreamTimingFinalV2.add(TableInfo.ForeignKey("media_streams_v2", "RESTRICT", "RESTRICT", listOf("streamId"), listOf("streamId")))
        val _indicesMediaStreamTimingFinalV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaStreamTimingFinalV2: TableInfo = TableInfo("media_stream_timing_final_v2", _columnsMediaStreamTimingFinalV2, _foreignKeysMediaStreamTimingFinalV2, _indicesMediaStreamTimingFinalV2)
        val _existingMediaStreamTimingFinalV2: TableInfo = read(connection, "media_stream_timing_final_v2")
        if (!_infoMediaStreamTimingFinalV2.equals(_existingMediaStreamTimingFinalV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_stream_timing_final_v2.
              | Expected:
              |""".trimMargin() + _infoMediaStreamTimingFinalV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaStreamTimingFinalV2)
        }
        val _columnsMediaStreamTimingInvalidAckV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaStreamTimingInvalidAckV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaStreamTimingInvalidAckV2.put("acknowledgedAtEpochMs", TableInfo.Column("acknowledgedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaStreamTimingInvalidAckV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMediaStreamTimingInvalidAckV2.add(TableInfo.ForeignKey("media_stream_timing_invalid_v2", "RESTRICT", "RESTRICT", listOf("streamId"), listOf("streamId")))
        val _indicesMediaStreamTimingInvalidAckV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaStreamTimingInvalidAckV2: TableInfo = TableInfo("media_stream_timing_invalid_ack_v2", _columnsMediaStreamTimingInvalidAckV2, _foreignKeysMediaStreamTimingInvalidAckV2, _indicesMediaStreamTimingInvalidAckV2)
        val _existingMediaStreamTimingInvalidAckV2: TableInfo = read(connection, "media_stream_timing_invalid_ack_v2")
        if (!_infoMediaStreamTimingInvalidAckV2.equals(_existingMediaStreamTimingInvalidAckV2)) {
          return RoomOpenDelegate.ValidationResult(false, """media_stream_timing_invalid_ack_v2.
              | Expected:
              |""".trimMargin() + _infoMediaStreamTimingInvalidAckV2 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaStreamTimingInvalidAckV2)
        }
        val _columnsAlbumWalksV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumWalksV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumWalksV2.put("allocated", TableInfo.Column("allocated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumWalksV2.put("applied", TableInfo.Column("applied", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumWalksV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumWalksV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumWalksV2: TableInfo = TableInfo("album_walks_v2", _columnsAlbumWalksV2, _foreignKeysAlbumWalksV2, _indicesAlbumWalksV2)
        val _existingAlbumWalksV2: TableInfo = read(connection, "album_walks_v2")
        if (!_infoAlbumWalksV2.equals(_existingAlbumWalksV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_walks_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumWalksV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumWalksV2)
        }
        val _columnsAlbumRunCacheV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumRunCacheV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("generation", TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("runId", TableInfo.Column("runId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("undated", TableInfo.Column("undated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("negWall", TableInfo.Column("negWall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("open", TableInfo.Column("open", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumRunCacheV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumRunCacheV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumRunCacheV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumRunCacheV2.add(TableInfo.Index("index_album_run_cache_v2_owner_generation_undated_negWall_sessionId_runId", false, listOf("owner", "generation", "undated", "negWall", "sessionId", "runId"), listOf("ASC", "ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoAlbumRunCacheV2: TableInfo = TableInfo("album_run_cache_v2", _columnsAlbumRunCacheV2, _foreignKeysAlbumRunCacheV2, _indicesAlbumRunCacheV2)
        val _existingAlbumRunCacheV2: TableInfo = read(connection, "album_run_cache_v2")
        if (!_infoAlbumRunCacheV2.equals(_existingAlbumRunCacheV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_run_cache_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumRunCacheV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumRunCacheV2)
        }
        val _columnsAlbumAccessFencesV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumAccessFencesV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccessFencesV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccessFencesV2.put("deniedAt", TableInfo.Column("deniedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccessFencesV2.put("deniedUnder", TableInfo.Column("deniedUnder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccessFencesV2.put("affirmedAt", TableInfo.Column("affirmedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccessFencesV2.put("affirmedUnder", TableInfo.Column("affirmedUnder", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumAccessFencesV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumAccessFencesV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumAccessFencesV2: TableInfo = TableInfo("album_access_fences_v2", _columnsAlbumAccessFencesV2, _foreignKeysAlbumAccessFencesV2, _indicesAlbumAccessFencesV2)
        val _existingAlbumAccessFencesV2: TableInfo = read(connection, "album_access_fences_v2")
        if (!_infoAlbumAccessFencesV2.equals(_existingAlbumAccessFencesV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_access_fences_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumAccessFencesV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumAccessFencesV2)
        }
        val _columnsAlbumManifestChecksV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumManifestChecksV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("leavesOpen", TableInfo.Column("leavesOpen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumManifestChecksV2.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumManifestChecksV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumManifestChecksV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumManifestChecksV2.add(TableInfo.Index("index_album_manifest_checks_v2_owner_leavesOpen_sessionId_runId", false, listOf("owner", "leavesOpen", "sessionId", "runId"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoAlbumManifestChecksV2: TableInfo = TableInfo("album_manifest_checks_v2", _columnsAlbumManifestChecksV2, _foreignKeysAlbumManifestChecksV2, _indicesAlbumManifestChecksV2)
        val _existingAlbumManifestChecksV2: TableInfo = read(connection, "album_manifest_checks_v2")
        if (!_infoAlbumManifestChecksV2.equals(_existingAlbumManifestChecksV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_manifest_checks_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumManifestChecksV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumManifestChecksV2)
        }
        val _columnsAlbumHiddenV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumHiddenV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumHiddenV2.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumHiddenV2.put("scopeId", TableInfo.Column("scopeId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumHiddenV2.put("itemId", TableInfo.Column("itemId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumHiddenV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumHiddenV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumHiddenV2: TableInfo = TableInfo("album_hidden_v2", _columnsAlbumHiddenV2, _foreignKeysAlbumHiddenV2, _indicesAlbumHiddenV2)
        val _existingAlbumHiddenV2: TableInfo = read(connection, "album_hidden_v2")
        if (!_infoAlbumHiddenV2.equals(_existingAlbumHiddenV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_hidden_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumHiddenV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumHiddenV2)
        }
        val _columnsAlbumChecksV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumChecksV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumChecksV2.put("generation", TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumChecksV2.put("process", TableInfo.Column("process", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumChecksV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumChecksV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumChecksV2.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumChecksV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumChecksV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumChecksV2: TableInfo = TableInfo("album_checks_v2", _columnsAlbumChecksV2, _foreignKeysAlbumChecksV2, _indicesAlbumChecksV2)
        val _existingAlbumChecksV2: TableInfo = read(connection, "album_checks_v2")
        if (!_infoAlbumChecksV2.equals(_existingAlbumChecksV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_checks_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumChecksV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumChecksV2)
        }
        val _columnsAlbumPlanIndexV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumPlanIndexV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("localOrder", TableInfo.Column("localOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("undated", TableInfo.Column("undated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("negWall", TableInfo.Column("negWall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumPlanIndexV2.put("settled", TableInfo.Column("settled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumPlanIndexV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumPlanIndexV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumPlanIndexV2.add(TableInfo.Index("index_album_plan_index_v2_owner_localOrder", false, listOf("owner", "localOrder"), listOf("ASC", "ASC")))
        _indicesAlbumPlanIndexV2.add(TableInfo.Index("index_album_plan_index_v2_owner_settled_undated_negWall_sessionId_runId", false, listOf("owner", "settled", "undated", "negWall", "sessionId", "runId"), listOf("ASC", "ASC", "ASC", "ASC", "ASC", "ASC")))
        _indicesAlbumPlanIndexV2.add(TableInfo.Index("index_album_plan_index_v2_owner_undated_negWall_sessionId_runId", false, listOf("owner", "undated", "negWall", "sessionId", "runId"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoAlbumPlanIndexV2: TableInfo = TableInfo("album_plan_index_v2", _columnsAlbumPlanIndexV2, _foreignKeysAlbumPlanIndexV2, _indicesAlbumPlanIndexV2)
        val _existingAlbumPlanIndexV2: TableInfo = read(connection, "album_plan_index_v2")
        if (!_infoAlbumPlanIndexV2.equals(_existingAlbumPlanIndexV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_plan_index_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumPlanIndexV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumPlanIndexV2)
        }
        val _columnsAlbumCopyStateV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumCopyStateV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStateV2.put("autoAfter", TableInfo.Column("autoAfter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStateV2.put("autoThrough", TableInfo.Column("autoThrough", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStateV2.put("sealedAt", TableInfo.Column("sealedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumCopyStateV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumCopyStateV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumCopyStateV2: TableInfo = TableInfo("album_copy_state_v2", _columnsAlbumCopyStateV2, _foreignKeysAlbumCopyStateV2, _indicesAlbumCopyStateV2)
        val _existingAlbumCopyStateV2: TableInfo = read(connection, "album_copy_state_v2")
        if (!_infoAlbumCopyStateV2.equals(_existingAlbumCopyStateV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_copy_state_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumCopyStateV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumCopyStateV2)
        }
        val _columnsAlbumCopiesV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumCopiesV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("wanted", TableInfo.Column("wanted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("queuedAt", TableInfo.Column("queuedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("usedAt", TableInfo.Column("usedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("doneParts", TableInfo.Column("doneParts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("totalParts", TableInfo.Column("totalParts", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("partial", TableInfo.Column("partial", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("thumbnail", TableInfo.Column("thumbnail", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("filesJson", TableInfo.Column("filesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("grantJson", TableInfo.Column("grantJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("progressJson", TableInfo.Column("progressJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("retryAtElapsedMs", TableInfo.Column("retryAtElapsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopiesV2.put("failures", TableInfo.Column("failures", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumCopiesV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumCopiesV2: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumCopiesV2.add(TableInfo.Index("index_album_copies_v2_owner_cameraId", false, listOf("owner", "cameraId"), listOf("ASC", "ASC")))
        _indicesAlbumCopiesV2.add(TableInfo.Index("index_album_copies_v2_owner_state_queuedAt", false, listOf("owner", "state", "queuedAt"), listOf("ASC", "ASC", "ASC")))
        val _infoAlbumCopiesV2: TableInfo = TableInfo("album_copies_v2", _columnsAlbumCopiesV2, _foreignKeysAlbumCopiesV2, _indicesAlbumCopiesV2)
        val _existingAlbumCopiesV2: TableInfo = read(connection, "album_copies_v2")
        if (!_infoAlbumCopiesV2.equals(_existingAlbumCopiesV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_copies_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumCopiesV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumCopiesV2)
        }
        val _columnsAlbumCopyStreamsV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumCopyStreamsV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStreamsV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStreamsV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStreamsV2.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumCopyStreamsV2.put("runId", TableInfo.Column("runId", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumCopyStreamsV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumCopyStreamsV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumCopyStreamsV2: TableInfo = TableInfo("album_copy_streams_v2", _columnsAlbumCopyStreamsV2, _foreignKeysAlbumCopyStreamsV2, _indicesAlbumCopyStreamsV2)
        val _existingAlbumCopyStreamsV2: TableInfo = read(connection, "album_copy_streams_v2")
        if (!_infoAlbumCopyStreamsV2.equals(_existingAlbumCopyStreamsV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_copy_streams_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumCopyStreamsV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumCopyStreamsV2)
        }
        val _columnsAlbumStreamAuthorityV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumStreamAuthorityV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumStreamAuthorityV2.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumStreamAuthorityV2.put("streamId", TableInfo.Column("streamId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumStreamAuthorityV2.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumStreamAuthorityV2.put("vetoed", TableInfo.Column("vetoed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumStreamAuthorityV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumStreamAuthorityV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumStreamAuthorityV2: TableInfo = TableInfo("album_stream_authority_v2", _columnsAlbumStreamAuthorityV2, _foreignKeysAlbumStreamAuthorityV2, _indicesAlbumStreamAuthorityV2)
        val _existingAlbumStreamAuthorityV2: TableInfo = read(connection, "album_stream_authority_v2")
        if (!_infoAlbumStreamAuthorityV2.equals(_existingAlbumStreamAuthorityV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_stream_authority_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumStreamAuthorityV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumStreamAuthorityV2)
        }
        val _columnsAlbumNamesV2: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumNamesV2.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumNamesV2.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumNamesV2.put("itemId", TableInfo.Column("itemId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumNamesV2.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumNamesV2.put("color", TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumNamesV2.put("icon", TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumNamesV2: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumNamesV2: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumNamesV2: TableInfo = TableInfo("album_names_v2", _columnsAlbumNamesV2, _foreignKeysAlbumNamesV2, _indicesAlbumNamesV2)
        val _existingAlbumNamesV2: TableInfo = read(connection, "album_names_v2")
        if (!_infoAlbumNamesV2.equals(_existingAlbumNamesV2)) {
          return RoomOpenDelegate.ValidationResult(false, """album_names_v2.
              | Expected:
              |""".trimMargin() + _infoAlbumNamesV2 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumNamesV2)
        }
        val _columnsPreviewLeasesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPreviewLeasesV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreviewLeasesV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreviewLeasesV1.put("previewId", TableInfo.Column("previewId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreviewLeasesV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreviewLeasesV1.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPreviewLeasesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPreviewLeasesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPreviewLeasesV1.add(TableInfo.Index("index_preview_leases_v1_cameraId_state", false, listOf("cameraId", "state"), listOf("ASC", "ASC")))
        val _infoPreviewLeasesV1: TableInfo = TableInfo("preview_leases_v1", _columnsPreviewLeasesV1, _foreignKeysPreviewLeasesV1, _indicesPreviewLeasesV1)
        val _existingPreviewLeasesV1: TableInfo = read(connection, "preview_leases_v1")
        if (!_infoPreviewLeasesV1.equals(_existingPreviewLeasesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """preview_leases_v1.
              | Expected:
              |""".trimMargin() + _infoPreviewLeasesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingPreviewLeasesV1)
        }
        val _columnsAlbumLifecycleV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumLifecycleV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("deletedAtMs", TableInfo.Column("deletedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("expiresAtMs", TableInfo.Column("expiresAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("changedAtMs", TableInfo.Column("changedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("displayJson", TableInfo.Column("displayJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumLifecycleV1.put("scope", TableInfo.Column("scope", "TEXT", true, 0, "'ACCOUNT'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumLifecycleV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumLifecycleV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumLifecycleV1: TableInfo = TableInfo("album_lifecycle_v1", _columnsAlbumLifecycleV1, _foreignKeysAlbumLifecycleV1, _indicesAlbumLifecycleV1)
        val _existingAlbumLifecycleV1: TableInfo = read(connection, "album_lifecycle_v1")
        if (!_infoAlbumLifecycleV1.equals(_existingAlbumLifecycleV1)) {
          return RoomOpenDelegate.ValidationResult(false, """album_lifecycle_v1.
              | Expected:
              |""".trimMargin() + _infoAlbumLifecycleV1 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumLifecycleV1)
        }
        val _columnsMediaRetentionV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaRetentionV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaRetentionV1.put("proof", TableInfo.Column("proof", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaRetentionV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaRetentionV1.put("confirmedAtMs", TableInfo.Column("confirmedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaRetentionV1.put("checkedAtMs", TableInfo.Column("checkedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaRetentionV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaRetentionV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMediaRetentionV1: TableInfo = TableInfo("media_retention_v1", _columnsMediaRetentionV1, _foreignKeysMediaRetentionV1, _indicesMediaRetentionV1)
        val _existingMediaRetentionV1: TableInfo = read(connection, "media_retention_v1")
        if (!_infoMediaRetentionV1.equals(_existingMediaRetentionV1)) {
          return RoomOpenDelegate.ValidationResult(false, """media_retention_v1.
              | Expected:
              |""".trimMargin() + _infoMediaRetentionV1 + """
              |
              | Found:
              |""".trimMargin() + _existingMediaRetentionV1)
        }
        val _columnsRiderTargetSettingsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRiderTargetSettingsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("profileJson", TableInfo.Column("profileJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("imagePath", TableInfo.Column("imagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("confirmedCamera", TableInfo.Column("confirmedCamera", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("confirmedVersion", TableInfo.Column("confirmedVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("enableRequested", TableInfo.Column("enableRequested", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("preRollSeconds", TableInfo.Column("preRollSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("postRollSeconds", TableInfo.Column("postRollSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("targetsJson", TableInfo.Column("targetsJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("annotationEnabled", TableInfo.Column("annotationEnabled", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("confirmedSelectionHash", TableInfo.Column("confirmedSelectionHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderTargetSettingsV1.put("confirmedCamerasJson", TableInfo.Column("confirmedCamerasJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRiderTargetSettingsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRiderTargetSettingsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRiderTargetSettingsV1: TableInfo = TableInfo("rider_target_settings_v1", _columnsRiderTargetSettingsV1, _foreignKeysRiderTargetSettingsV1, _indicesRiderTargetSettingsV1)
        val _existingRiderTargetSettingsV1: TableInfo = read(connection, "rider_target_settings_v1")
        if (!_infoRiderTargetSettingsV1.equals(_existingRiderTargetSettingsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """rider_target_settings_v1.
              | Expected:
              |""".trimMargin() + _infoRiderTargetSettingsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRiderTargetSettingsV1)
        }
        val _columnsClipMetadataSyncV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipMetadataSyncV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("item", TableInfo.Column("item", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("rev", TableInfo.Column("rev", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("retryAtMs", TableInfo.Column("retryAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("bootstrap", TableInfo.Column("bootstrap", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("retainedValueJson", TableInfo.Column("retainedValueJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("principalAccount", TableInfo.Column("principalAccount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("conflictError", TableInfo.Column("conflictError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("receiptJson", TableInfo.Column("receiptJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataSyncV1.put("principalBindingVersion", TableInfo.Column("principalBindingVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipMetadataSyncV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipMetadataSyncV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipMetadataSyncV1: TableInfo = TableInfo("clip_metadata_sync_v1", _columnsClipMetadataSyncV1, _foreignKeysClipMetadataSyncV1, _indicesClipMetadataSyncV1)
        val _existingClipMetadataSyncV1: TableInfo = read(connection, "clip_metadata_sync_v1")
        if (!_infoClipMetadataSyncV1.equals(_existingClipMetadataSyncV1)) {
          return RoomOpenDelegate.ValidationResult(false, """clip_metadata_sync_v1.
              | Expected:
              |""".trimMargin() + _infoClipMetadataSyncV1 + """
              |
              | Found:
              |""".trimMargin() + _existingClipMetadataSyncV1)
        }
        val _columnsClipMetadataCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipMetadataCursorV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataCursorV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataCursorV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataCursorV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsClipMetadataCursorV1.put("replayOwed", TableInfo.Column("replayOwed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipMetadataCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipMetadataCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipMetadataCursorV1: TableInfo = TableInfo("clip_metadata_cursor_v1", _columnsClipMetadataCursorV1, _foreignKeysClipMetadataCursorV1, _indicesClipMetadataCursorV1)
        val _existingClipMetadataCursorV1: TableInfo = read(connection, "clip_metadata_cursor_v1")
        if (!_infoClipMetadataCursorV1.equals(_existingClipMetadataCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """clip_metadata_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoClipMetadataCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingClipMetadataCursorV1)
        }
        val _columnsClipNoteEditorsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClipNoteEditorsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipNoteEditorsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipNoteEditorsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipNoteEditorsV1.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClipNoteEditorsV1.put("atMs", TableInfo.Column("atMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClipNoteEditorsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClipNoteEditorsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClipNoteEditorsV1: TableInfo = TableInfo("clip_note_editors_v1", _columnsClipNoteEditorsV1, _foreignKeysClipNoteEditorsV1, _indicesClipNoteEditorsV1)
        val _existingClipNoteEditorsV1: TableInfo = read(connection, "clip_note_editors_v1")
        if (!_infoClipNoteEditorsV1.equals(_existingClipNoteEditorsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """clip_note_editors_v1.
              | Expected:
              |""".trimMargin() + _infoClipNoteEditorsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingClipNoteEditorsV1)
        }
        val _columnsCueCardsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCueCardsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("runId", TableInfo.Column("runId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("pinnedAtMs", TableInfo.Column("pinnedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("streamId", TableInfo.Column("streamId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("sourcePtsUs", TableInfo.Column("sourcePtsUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("doneAtMs", TableInfo.Column("doneAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCueCardsV1.put("sharedValueJson", TableInfo.Column("sharedValueJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCueCardsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCueCardsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCueCardsV1: TableInfo = TableInfo("cue_cards_v1", _columnsCueCardsV1, _foreignKeysCueCardsV1, _indicesCueCardsV1)
        val _existingCueCardsV1: TableInfo = read(connection, "cue_cards_v1")
        if (!_infoCueCardsV1.equals(_existingCueCardsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """cue_cards_v1.
              | Expected:
              |""".trimMargin() + _infoCueCardsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingCueCardsV1)
        }
        val _columnsAlbumImportsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumImportsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("requestId", TableInfo.Column("requestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("quality", TableInfo.Column("quality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("sourceName", TableInfo.Column("sourceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("sourceSizeBytes", TableInfo.Column("sourceSizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("sourceSha256", TableInfo.Column("sourceSha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("takenAtMs", TableInfo.Column("takenAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("dateSource", TableInfo.Column("dateSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("defaultTitle", TableInfo.Column("defaultTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("probeJson", TableInfo.Column("probeJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("planJson", TableInfo.Column("planJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("durationUs", TableInfo.Column("durationUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("inventoryJson", TableInfo.Column("inventoryJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("outputBytes", TableInfo.Column("outputBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("totalAssets", TableInfo.Column("totalAssets", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("percent", TableInfo.Column("percent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("failure", TableInfo.Column("failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("changedAtMs", TableInfo.Column("changedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("doneAtMs", TableInfo.Column("doneAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumImportsV1.put("folderId", TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumImportsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumImportsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumImportsV1.add(TableInfo.Index("index_album_imports_v1_owner_requestId_sourceUri", true, listOf("owner", "requestId", "sourceUri"), listOf("ASC", "ASC", "ASC")))
        val _infoAlbumImportsV1: TableInfo = TableInfo("album_imports_v1", _columnsAlbumImportsV1, _foreignKeysAlbumImportsV1, _indicesAlbumImportsV1)
        val _existingAlbumImportsV1: TableInfo = read(connection, "album_imports_v1")
        if (!_infoAlbumImportsV1.equals(_existingAlbumImportsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """album_imports_v1.
              | Expected:
              |""".trimMargin() + _infoAlbumImportsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumImportsV1)
        }
        val _columnsChatMessagesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatMessagesV1.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("epoch", TableInfo.Column("epoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("authorSeq", TableInfo.Column("authorSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("sentAtMs", TableInfo.Column("sentAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("receivedAtMs", TableInfo.Column("receivedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("arrivalSeq", TableInfo.Column("arrivalSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("serverSeq", TableInfo.Column("serverSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("envelope", TableInfo.Column("envelope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("sig", TableInfo.Column("sig", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("endJson", TableInfo.Column("endJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("endSig", TableInfo.Column("endSig", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("blobId", TableInfo.Column("blobId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("localAcks", TableInfo.Column("localAcks", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("live", TableInfo.Column("live", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("liveUntilMs", TableInfo.Column("liveUntilMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("liveSession", TableInfo.Column("liveSession", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("liveOrder", TableInfo.Column("liveOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("seenAtMs", TableInfo.Column("seenAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("heardAtMs", TableInfo.Column("heardAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("endUploaded", TableInfo.Column("endUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("complete", TableInfo.Column("complete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("via", TableInfo.Column("via", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("withdrawTarget", TableInfo.Column("withdrawTarget", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("voiceVerified", TableInfo.Column("voiceVerified", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("endIncomplete", TableInfo.Column("endIncomplete", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("voiceVerifyFailures", TableInfo.Column("voiceVerifyFailures", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessagesV1.put("voiceUnrecoverable", TableInfo.Column("voiceUnrecoverable", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessagesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessagesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatMessagesV1.add(TableInfo.Index("chat_messages_v1_arrival", true, listOf("owner", "arrivalSeq"), listOf("ASC", "ASC")))
        _indicesChatMessagesV1.add(TableInfo.Index("chat_messages_v1_author", true, listOf("owner", "sender", "epoch", "authorSeq"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesChatMessagesV1.add(TableInfo.Index("chat_messages_v1_received", false, listOf("owner", "groupId", "generation", "receivedAtMs", "arrivalSeq"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        _indicesChatMessagesV1.add(TableInfo.Index("chat_messages_v1_withdraw", false, listOf("owner", "withdrawTarget"), listOf("ASC", "ASC")))
        val _infoChatMessagesV1: TableInfo = TableInfo("chat_messages_v1", _columnsChatMessagesV1, _foreignKeysChatMessagesV1, _indicesChatMessagesV1)
        val _existingChatMessagesV1: TableInfo = read(connection, "chat_messages_v1")
        if (!_infoChatMessagesV1.equals(_existingChatMessagesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_messages_v1.
              | Expected:
              |""".trimMargin() + _infoChatMessagesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessagesV1)
        }
        val _columnsChatVoiceChunksV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatVoiceChunksV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("idx", TableInfo.Column("idx", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("uploaded", TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("sig", TableInfo.Column("sig", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("auCount", TableInfo.Column("auCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("liveUntilMs", TableInfo.Column("liveUntilMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("liveSession", TableInfo.Column("liveSession", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatVoiceChunksV1.put("liveOrder", TableInfo.Column("liveOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatVoiceChunksV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatVoiceChunksV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatVoiceChunksV1: TableInfo = TableInfo("chat_voice_chunks_v1", _columnsChatVoiceChunksV1, _foreignKeysChatVoiceChunksV1, _indicesChatVoiceChunksV1)
        val _existingChatVoiceChunksV1: TableInfo = read(connection, "chat_voice_chunks_v1")
        if (!_infoChatVoiceChunksV1.equals(_existingChatVoiceChunksV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_voice_chunks_v1.
              | Expected:
              |""".trimMargin() + _infoChatVoiceChunksV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatVoiceChunksV1)
        }
        val _columnsChatBlobsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatBlobsV1.put("blobId", TableInfo.Column("blobId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("uploaded", TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatBlobsV1.put("lastUsedMs", TableInfo.Column("lastUsedMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatBlobsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatBlobsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatBlobsV1: TableInfo = TableInfo("chat_blobs_v1", _columnsChatBlobsV1, _foreignKeysChatBlobsV1, _indicesChatBlobsV1)
        val _existingChatBlobsV1: TableInfo = read(connection, "chat_blobs_v1")
        if (!_infoChatBlobsV1.equals(_existingChatBlobsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_blobs_v1.
              | Expected:
              |""".trimMargin() + _infoChatBlobsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatBlobsV1)
        }
        val _columnsChatMembersV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatMembersV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMembersV1.put("device", TableInfo.Column("device", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMembersV1.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMembersV1.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMembersV1.put("publicSpki", TableInfo.Column("publicSpki", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMembersV1.put("removed", TableInfo.Column("removed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMembersV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMembersV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatMembersV1: TableInfo = TableInfo("chat_members_v1", _columnsChatMembersV1, _foreignKeysChatMembersV1, _indicesChatMembersV1)
        val _existingChatMembersV1: TableInfo = read(connection, "chat_members_v1")
        if (!_infoChatMembersV1.equals(_existingChatMembersV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_members_v1.
              | Expected:
              |""".trimMargin() + _infoChatMembersV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatMembersV1)
        }
        val _columnsChatSyncV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatSyncV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("cursor", TableInfo.Column("cursor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("epoch", TableInfo.Column("epoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("nextAuthorSeq", TableInfo.Column("nextAuthorSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("nextArrivalSeq", TableInfo.Column("nextArrivalSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("lastSeenArrivalSeq", TableInfo.Column("lastSeenArrivalSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("rosterAtMs", TableInfo.Column("rosterAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("inviteCode", TableInfo.Column("inviteCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("inviteExpiresAt", TableInfo.Column("inviteExpiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSyncV1.put("inviteToken", TableInfo.Column("inviteToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatSyncV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatSyncV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatSyncV1: TableInfo = TableInfo("chat_sync_v1", _columnsChatSyncV1, _foreignKeysChatSyncV1, _indicesChatSyncV1)
        val _existingChatSyncV1: TableInfo = read(connection, "chat_sync_v1")
        if (!_infoChatSyncV1.equals(_existingChatSyncV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_sync_v1.
              | Expected:
              |""".trimMargin() + _infoChatSyncV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatSyncV1)
        }
        val _columnsChatTombstonesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatTombstonesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTombstonesV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTombstonesV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTombstonesV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatTombstonesV1.put("purgedAtMs", TableInfo.Column("purgedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatTombstonesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatTombstonesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatTombstonesV1: TableInfo = TableInfo("chat_tombstones_v1", _columnsChatTombstonesV1, _foreignKeysChatTombstonesV1, _indicesChatTombstonesV1)
        val _existingChatTombstonesV1: TableInfo = read(connection, "chat_tombstones_v1")
        if (!_infoChatTombstonesV1.equals(_existingChatTombstonesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_tombstones_v1.
              | Expected:
              |""".trimMargin() + _infoChatTombstonesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatTombstonesV1)
        }
        val _columnsChatFileDeletionsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatFileDeletionsV1.put("jobId", TableInfo.Column("jobId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileDeletionsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileDeletionsV1.put("blobId", TableInfo.Column("blobId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileDeletionsV1.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileDeletionsV1.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileDeletionsV1.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileDeletionsV1.put("queuedAtMs", TableInfo.Column("queuedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatFileDeletionsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatFileDeletionsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatFileDeletionsV1: TableInfo = TableInfo("chat_file_deletions_v1", _columnsChatFileDeletionsV1, _foreignKeysChatFileDeletionsV1, _indicesChatFileDeletionsV1)
        val _existingChatFileDeletionsV1: TableInfo = read(connection, "chat_file_deletions_v1")
        if (!_infoChatFileDeletionsV1.equals(_existingChatFileDeletionsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_file_deletions_v1.
              | Expected:
              |""".trimMargin() + _infoChatFileDeletionsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatFileDeletionsV1)
        }
        val _columnsChatReservationsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatReservationsV1.put("token", TableInfo.Column("token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatReservationsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatReservationsV1.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatReservationsV1.put("remainingBytes", TableInfo.Column("remainingBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatReservationsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatReservationsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatReservationsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatReservationsV1: TableInfo = TableInfo("chat_reservations_v1", _columnsChatReservationsV1, _foreignKeysChatReservationsV1, _indicesChatReservationsV1)
        val _existingChatReservationsV1: TableInfo = read(connection, "chat_reservations_v1")
        if (!_infoChatReservationsV1.equals(_existingChatReservationsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_reservations_v1.
              | Expected:
              |""".trimMargin() + _infoChatReservationsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatReservationsV1)
        }
        val _columnsChatGroupFencesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatGroupFencesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("cursor", TableInfo.Column("cursor", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("role", TableInfo.Column("role", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("latestSeq", TableInfo.Column("latestSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("seenLatestSeq", TableInfo.Column("seenLatestSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("ownerLabel", TableInfo.Column("ownerLabel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsChatGroupFencesV1.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatGroupFencesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatGroupFencesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatGroupFencesV1: TableInfo = TableInfo("chat_group_fences_v1", _columnsChatGroupFencesV1, _foreignKeysChatGroupFencesV1, _indicesChatGroupFencesV1)
        val _existingChatGroupFencesV1: TableInfo = read(connection, "chat_group_fences_v1")
        if (!_infoChatGroupFencesV1.equals(_existingChatGroupFencesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_group_fences_v1.
              | Expected:
              |""".trimMargin() + _infoChatGroupFencesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatGroupFencesV1)
        }
        val _columnsChatPendingSendsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatPendingSendsV1.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("clipBlobId", TableInfo.Column("clipBlobId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPendingSendsV1.put("withdrawnAtMs", TableInfo.Column("withdrawnAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatPendingSendsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatPendingSendsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatPendingSendsV1: TableInfo = TableInfo("chat_pending_sends_v1", _columnsChatPendingSendsV1, _foreignKeysChatPendingSendsV1, _indicesChatPendingSendsV1)
        val _existingChatPendingSendsV1: TableInfo = read(connection, "chat_pending_sends_v1")
        if (!_infoChatPendingSendsV1.equals(_existingChatPendingSendsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_pending_sends_v1.
              | Expected:
              |""".trimMargin() + _infoChatPendingSendsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatPendingSendsV1)
        }
        val _columnsChatAcksV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatAcksV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAcksV1.put("peer", TableInfo.Column("peer", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAcksV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatAcksV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatAcksV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatAcksV1: TableInfo = TableInfo("chat_acks_v1", _columnsChatAcksV1, _foreignKeysChatAcksV1, _indicesChatAcksV1)
        val _existingChatAcksV1: TableInfo = read(connection, "chat_acks_v1")
        if (!_infoChatAcksV1.equals(_existingChatAcksV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_acks_v1.
              | Expected:
              |""".trimMargin() + _infoChatAcksV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatAcksV1)
        }
        val _columnsCameraRosterGroupsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraRosterGroupsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("rosterAt", TableInfo.Column("rosterAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("refreshedAtMs", TableInfo.Column("refreshedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("authorityEpoch", TableInfo.Column("authorityEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterGroupsV1.put("uncertainMark", TableInfo.Column("uncertainMark", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraRosterGroupsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraRosterGroupsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCameraRosterGroupsV1: TableInfo = TableInfo("camera_roster_groups_v1", _columnsCameraRosterGroupsV1, _foreignKeysCameraRosterGroupsV1, _indicesCameraRosterGroupsV1)
        val _existingCameraRosterGroupsV1: TableInfo = read(connection, "camera_roster_groups_v1")
        if (!_infoCameraRosterGroupsV1.equals(_existingCameraRosterGroupsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_roster_groups_v1.
              | Expected:
              |""".trimMargin() + _infoCameraRosterGroupsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraRosterGroupsV1)
        }
        val _columnsCameraRosterMembersV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraRosterMembersV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("device", TableInfo.Column("device", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("publicSpki", TableInfo.Column("publicSpki", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("cameraOk", TableInfo.Column("cameraOk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("cameraRevision", TableInfo.Column("cameraRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("accessMode", TableInfo.Column("accessMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("accessAllowedJson", TableInfo.Column("accessAllowedJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRosterMembersV1.put("accessRevision", TableInfo.Column("accessRevision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraRosterMembersV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraRosterMembersV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCameraRosterMembersV1: TableInfo = TableInfo("camera_roster_members_v1", _columnsCameraRosterMembersV1, _foreignKeysCameraRosterMembersV1, _indicesCameraRosterMembersV1)
        val _existingCameraRosterMembersV1: TableInfo = read(connection, "camera_roster_members_v1")
        if (!_infoCameraRosterMembersV1.equals(_existingCameraRosterMembersV1)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_roster_members_v1.
              | Expected:
              |""".trimMargin() + _infoCameraRosterMembersV1 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraRosterMembersV1)
        }
        val _columnsControlAuthorityBindingsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsControlAuthorityBindingsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("controllerDeviceId", TableInfo.Column("controllerDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("generation", TableInfo.Column("generation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("contextJson", TableInfo.Column("contextJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsControlAuthorityBindingsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysControlAuthorityBindingsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesControlAuthorityBindingsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesControlAuthorityBindingsV1.add(TableInfo.Index("index_control_authority_bindings_v1_owner_groupId_generation", false, listOf("owner", "groupId", "generation"), listOf("ASC", "ASC", "ASC")))
        val _infoControlAuthorityBindingsV1: TableInfo = TableInfo("control_authority_bindings_v1", _columnsControlAuthorityBindingsV1, _foreignKeysControlAuthorityBindingsV1, _indicesControlAuthorityBindingsV1)
        val _existingControlAuthorityBindingsV1: TableInfo = read(connection, "control_authority_bindings_v1")
        if (!_infoControlAuthorityBindingsV1.equals(_existingControlAuthorityBindingsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """control_authority_bindings_v1.
              | Expected:
              |""".trimMargin() + _infoControlAuthorityBindingsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingControlAuthorityBindingsV1)
        }
        val _columnsCameraRunAuthoritiesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraRunAuthoritiesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("runId", TableInfo.Column("runId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("issuerDeviceId", TableInfo.Column("issuerDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("generation", TableInfo.Column("generation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("contextJson", TableInfo.Column("contextJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("issuerPublicSpki", TableInfo.Column("issuerPublicSpki", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("issuerKeyFingerprint", TableInfo.Column("issuerKeyFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("planDigest", TableInfo.Column("planDigest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("beginCommandId", TableInfo.Column("beginCommandId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("beginDigest", TableInfo.Column("beginDigest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("acceptanceReceipt", TableInfo.Column("acceptanceReceipt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("acceptedAtMs", TableInfo.Column("acceptedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("issuerName", TableInfo.Column("issuerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraRunAuthoritiesV1.put("groupName", TableInfo.Column("groupName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraRunAuthoritiesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraRunAuthoritiesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCameraRunAuthoritiesV1.add(TableInfo.Index("index_camera_run_authorities_v1_owner_issuerDeviceId_sessionId", false, listOf("owner", "issuerDeviceId", "sessionId"), listOf("ASC", "ASC", "ASC")))
        val _infoCameraRunAuthoritiesV1: TableInfo = TableInfo("camera_run_authorities_v1", _columnsCameraRunAuthoritiesV1, _foreignKeysCameraRunAuthoritiesV1, _indicesCameraRunAuthoritiesV1)
        val _existingCameraRunAuthoritiesV1: TableInfo = read(connection, "camera_run_authorities_v1")
        if (!_infoCameraRunAuthoritiesV1.equals(_existingCameraRunAuthoritiesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_run_authorities_v1.
              | Expected:
              |""".trimMargin() + _infoCameraRunAuthoritiesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraRunAuthoritiesV1)
        }
        val _columnsIssuerWithdrawalsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIssuerWithdrawalsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerWithdrawalsV1.put("peer", TableInfo.Column("peer", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerWithdrawalsV1.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerWithdrawalsV1.put("appliedEpoch", TableInfo.Column("appliedEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIssuerWithdrawalsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIssuerWithdrawalsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIssuerWithdrawalsV1: TableInfo = TableInfo("issuer_withdrawals_v1", _columnsIssuerWithdrawalsV1, _foreignKeysIssuerWithdrawalsV1, _indicesIssuerWithdrawalsV1)
        val _existingIssuerWithdrawalsV1: TableInfo = read(connection, "issuer_withdrawals_v1")
        if (!_infoIssuerWithdrawalsV1.equals(_existingIssuerWithdrawalsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """issuer_withdrawals_v1.
              | Expected:
              |""".trimMargin() + _infoIssuerWithdrawalsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingIssuerWithdrawalsV1)
        }
        val _columnsIssuerAdmissionEpochsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIssuerAdmissionEpochsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerAdmissionEpochsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerAdmissionEpochsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerAdmissionEpochsV1.put("issuerDeviceId", TableInfo.Column("issuerDeviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsIssuerAdmissionEpochsV1.put("acceptedEpoch", TableInfo.Column("acceptedEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIssuerAdmissionEpochsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesIssuerAdmissionEpochsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoIssuerAdmissionEpochsV1: TableInfo = TableInfo("issuer_admission_epochs_v1", _columnsIssuerAdmissionEpochsV1, _foreignKeysIssuerAdmissionEpochsV1, _indicesIssuerAdmissionEpochsV1)
        val _existingIssuerAdmissionEpochsV1: TableInfo = read(connection, "issuer_admission_epochs_v1")
        if (!_infoIssuerAdmissionEpochsV1.equals(_existingIssuerAdmissionEpochsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """issuer_admission_epochs_v1.
              | Expected:
              |""".trimMargin() + _infoIssuerAdmissionEpochsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingIssuerAdmissionEpochsV1)
        }
        val _columnsChatPairingOffersV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatPairingOffersV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersV1.put("exchangeId", TableInfo.Column("exchangeId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersV1.put("peer", TableInfo.Column("peer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersV1.put("host", TableInfo.Column("host", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersV1.put("qrWrapped", TableInfo.Column("qrWrapped", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatPairingOffersV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatPairingOffersV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatPairingOffersV1.add(TableInfo.Index("index_chat_pairing_offers_v1_owner_peer", false, listOf("owner", "peer"), listOf("ASC", "ASC")))
        val _infoChatPairingOffersV1: TableInfo = TableInfo("chat_pairing_offers_v1", _columnsChatPairingOffersV1, _foreignKeysChatPairingOffersV1, _indicesChatPairingOffersV1)
        val _existingChatPairingOffersV1: TableInfo = read(connection, "chat_pairing_offers_v1")
        if (!_infoChatPairingOffersV1.equals(_existingChatPairingOffersV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_pairing_offers_v1.
              | Expected:
              |""".trimMargin() + _infoChatPairingOffersV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatPairingOffersV1)
        }
        val _columnsChatPairingOffersMetaV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatPairingOffersMetaV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersMetaV1.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersMetaV1.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatPairingOffersMetaV1.put("authoritative", TableInfo.Column("authoritative", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatPairingOffersMetaV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatPairingOffersMetaV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatPairingOffersMetaV1: TableInfo = TableInfo("chat_pairing_offers_meta_v1", _columnsChatPairingOffersMetaV1, _foreignKeysChatPairingOffersMetaV1, _indicesChatPairingOffersMetaV1)
        val _existingChatPairingOffersMetaV1: TableInfo = read(connection, "chat_pairing_offers_meta_v1")
        if (!_infoChatPairingOffersMetaV1.equals(_existingChatPairingOffersMetaV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_pairing_offers_meta_v1.
              | Expected:
              |""".trimMargin() + _infoChatPairingOffersMetaV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatPairingOffersMetaV1)
        }
        val _columnsPairingReconcileCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPairingReconcileCursorV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingReconcileCursorV1.put("peerCursor", TableInfo.Column("peerCursor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingReconcileCursorV1.put("intentCursor", TableInfo.Column("intentCursor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPairingReconcileCursorV1.put("offerCursor", TableInfo.Column("offerCursor", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPairingReconcileCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPairingReconcileCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPairingReconcileCursorV1: TableInfo = TableInfo("pairing_reconcile_cursor_v1", _columnsPairingReconcileCursorV1, _foreignKeysPairingReconcileCursorV1, _indicesPairingReconcileCursorV1)
        val _existingPairingReconcileCursorV1: TableInfo = read(connection, "pairing_reconcile_cursor_v1")
        if (!_infoPairingReconcileCursorV1.equals(_existingPairingReconcileCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """pairing_reconcile_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoPairingReconcileCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingPairingReconcileCursorV1)
        }
        val _columnsCameraAccessV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraAccessV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraAccessV1.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraAccessV1.put("allowedJson", TableInfo.Column("allowedJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraAccessV1.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraAccessV1.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraAccessV1.put("retryAtMs", TableInfo.Column("retryAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraAccessV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraAccessV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCameraAccessV1: TableInfo = TableInfo("camera_access_v1", _columnsCameraAccessV1, _foreignKeysCameraAccessV1, _indicesCameraAccessV1)
        val _existingCameraAccessV1: TableInfo = read(connection, "camera_access_v1")
        if (!_infoCameraAccessV1.equals(_existingCameraAccessV1)) {
          return RoomOpenDelegate.ValidationResult(false, """camera_access_v1.
              | Expected:
              |""".trimMargin() + _infoCameraAccessV1 + """
              |
              | Found:
              |""".trimMargin() + _existingCameraAccessV1)
        }
        val _columnsPendingJoinV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingJoinV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingJoinV1.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingJoinV1.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingJoinV1.put("channel", TableInfo.Column("channel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingJoinV1.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingJoinV1.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingJoinV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingJoinV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingJoinV1: TableInfo = TableInfo("pending_join_v1", _columnsPendingJoinV1, _foreignKeysPendingJoinV1, _indicesPendingJoinV1)
        val _existingPendingJoinV1: TableInfo = read(connection, "pending_join_v1")
        if (!_infoPendingJoinV1.equals(_existingPendingJoinV1)) {
          return RoomOpenDelegate.ValidationResult(false, """pending_join_v1.
              | Expected:
              |""".trimMargin() + _infoPendingJoinV1 + """
              |
              | Found:
              |""".trimMargin() + _existingPendingJoinV1)
        }
        val _columnsSettlementGenerationV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSettlementGenerationV1.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettlementGenerationV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettlementGenerationV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSettlementGenerationV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSettlementGenerationV1: TableInfo = TableInfo("settlement_generation_v1", _columnsSettlementGenerationV1, _foreignKeysSettlementGenerationV1, _indicesSettlementGenerationV1)
        val _existingSettlementGenerationV1: TableInfo = read(connection, "settlement_generation_v1")
        if (!_infoSettlementGenerationV1.equals(_existingSettlementGenerationV1)) {
          return RoomOpenDelegate.ValidationResult(false, """settlement_generation_v1.
              | Expected:
              |""".trimMargin() + _infoSettlementGenerationV1 + """
              |
              | Found:
              |""".trimMargin() + _existingSettlementGenerationV1)
        }
        val _columnsRunMarksV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunMarksV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("runId", TableInfo.Column("runId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("id", TableInfo.Column("id", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("sourcePtsUs", TableInfo.Column("sourcePtsUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("drawing", TableInfo.Column("drawing", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("creator", TableInfo.Column("creator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("sentAtMs", TableInfo.Column("sentAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("retryAtMs", TableInfo.Column("retryAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("textRevision", TableInfo.Column("textRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("editText", TableInfo.Column("editText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("editBaseRevision", TableInfo.Column("editBaseRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("editId", TableInfo.Column("editId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioBytes", TableInfo.Column("audioBytes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioSha256", TableInfo.Column("audioSha256", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioParts", TableInfo.Column("audioParts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioDurationMs", TableInfo.Column("audioDurationMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioPreSkipSamples", TableInfo.Column("audioPreSkipSamples", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioStem", TableInfo.Column("audioStem", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("audioState", TableInfo.Column("audioState", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("autoAppended", TableInfo.Column("autoAppended", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("editError", TableInfo.Column("editError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("createText", TableInfo.Column("createText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("principalAccount", TableInfo.Column("principalAccount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("creatorAccount", TableInfo.Column("creatorAccount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("principalVersion", TableInfo.Column("principalVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksV1.put("anchorScope", TableInfo.Column("anchorScope", "TEXT", true, 0, "'moment'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRunMarksV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunMarksV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunMarksV1: TableInfo = TableInfo("run_marks_v1", _columnsRunMarksV1, _foreignKeysRunMarksV1, _indicesRunMarksV1)
        val _existingRunMarksV1: TableInfo = read(connection, "run_marks_v1")
        if (!_infoRunMarksV1.equals(_existingRunMarksV1)) {
          return RoomOpenDelegate.ValidationResult(false, """run_marks_v1.
              | Expected:
              |""".trimMargin() + _infoRunMarksV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRunMarksV1)
        }
        val _columnsRunMarksCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunMarksCursorV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksCursorV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksCursorV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksCursorV1.put("resetAtMs", TableInfo.Column("resetAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarksCursorV1.put("replayOwed", TableInfo.Column("replayOwed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRunMarksCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunMarksCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunMarksCursorV1: TableInfo = TableInfo("run_marks_cursor_v1", _columnsRunMarksCursorV1, _foreignKeysRunMarksCursorV1, _indicesRunMarksCursorV1)
        val _existingRunMarksCursorV1: TableInfo = read(connection, "run_marks_cursor_v1")
        if (!_infoRunMarksCursorV1.equals(_existingRunMarksCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """run_marks_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoRunMarksCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRunMarksCursorV1)
        }
        val _columnsWatchInvitesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatchInvitesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("riderId", TableInfo.Column("riderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("runSessionId", TableInfo.Column("runSessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("runId", TableInfo.Column("runId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("leader", TableInfo.Column("leader", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatchInvitesV1.put("checkedAtMs", TableInfo.Column("checkedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatchInvitesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatchInvitesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWatchInvitesV1: TableInfo = TableInfo("watch_invites_v1", _columnsWatchInvitesV1, _foreignKeysWatchInvitesV1, _indicesWatchInvitesV1)
        val _existingWatchInvitesV1: TableInfo = read(connection, "watch_invites_v1")
        if (!_infoWatchInvitesV1.equals(_existingWatchInvitesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """watch_invites_v1.
              | Expected:
              |""".trimMargin() + _infoWatchInvitesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingWatchInvitesV1)
        }
        val _columnsRunVoiceoversV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunVoiceoversV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("runId", TableInfo.Column("runId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("id", TableInfo.Column("id", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("creator", TableInfo.Column("creator", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("interrupted", TableInfo.Column("interrupted", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("truncatedMs", TableInfo.Column("truncatedMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("audioBytes", TableInfo.Column("audioBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("audioSha256", TableInfo.Column("audioSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("audioStem", TableInfo.Column("audioStem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("timeline", TableInfo.Column("timeline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("sentAtMs", TableInfo.Column("sentAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("retryAtMs", TableInfo.Column("retryAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("partsDone", TableInfo.Column("partsDone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("playedAtMs", TableInfo.Column("playedAtMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("faceJson", TableInfo.Column("faceJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("facePartsDone", TableInfo.Column("facePartsDone", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("faceFetchedAtMs", TableInfo.Column("faceFetchedAtMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("faceOmitted", TableInfo.Column("faceOmitted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("principalAccount", TableInfo.Column("principalAccount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("principalVersion", TableInfo.Column("principalVersion", "INTEGER", true, 0, "-1", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("caption", TableInfo.Column("caption", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("captionRevision", TableInfo.Column("captionRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversV1.put("presentationKind", TableInfo.Column("presentationKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRunVoiceoversV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunVoiceoversV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunVoiceoversV1: TableInfo = TableInfo("run_voiceovers_v1", _columnsRunVoiceoversV1, _foreignKeysRunVoiceoversV1, _indicesRunVoiceoversV1)
        val _existingRunVoiceoversV1: TableInfo = read(connection, "run_voiceovers_v1")
        if (!_infoRunVoiceoversV1.equals(_existingRunVoiceoversV1)) {
          return RoomOpenDelegate.ValidationResult(false, """run_voiceovers_v1.
              | Expected:
              |""".trimMargin() + _infoRunVoiceoversV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRunVoiceoversV1)
        }
        val _columnsRunVoiceoversCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunVoiceoversCursorV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversCursorV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversCursorV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversCursorV1.put("resetAtMs", TableInfo.Column("resetAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunVoiceoversCursorV1.put("replayOwed", TableInfo.Column("replayOwed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRunVoiceoversCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunVoiceoversCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunVoiceoversCursorV1: TableInfo = TableInfo("run_voiceovers_cursor_v1", _columnsRunVoiceoversCursorV1, _foreignKeysRunVoiceoversCursorV1, _indicesRunVoiceoversCursorV1)
        val _existingRunVoiceoversCursorV1: TableInfo = read(connection, "run_voiceovers_cursor_v1")
        if (!_infoRunVoiceoversCursorV1.equals(_existingRunVoiceoversCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """run_voiceovers_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoRunVoiceoversCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRunVoiceoversCursorV1)
        }
        val _columnsDemoUploadsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDemoUploadsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("demoId", TableInfo.Column("demoId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("requestId", TableInfo.Column("requestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("importId", TableInfo.Column("importId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("folderId", TableInfo.Column("folderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("sourceName", TableInfo.Column("sourceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("sourceSizeBytes", TableInfo.Column("sourceSizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("quality", TableInfo.Column("quality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("failure", TableInfo.Column("failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("changedAtMs", TableInfo.Column("changedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("publishedAtMs", TableInfo.Column("publishedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("runSourceJson", TableInfo.Column("runSourceJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoUploadsV1.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDemoUploadsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDemoUploadsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDemoUploadsV1.add(TableInfo.Index("index_demo_uploads_v1_owner_importId", false, listOf("owner", "importId"), listOf("ASC", "ASC")))
        _indicesDemoUploadsV1.add(TableInfo.Index("index_demo_uploads_v1_owner_requestId", true, listOf("owner", "requestId"), listOf("ASC", "ASC")))
        _indicesDemoUploadsV1.add(TableInfo.Index("index_demo_uploads_v1_owner_status", false, listOf("owner", "status"), listOf("ASC", "ASC")))
        val _infoDemoUploadsV1: TableInfo = TableInfo("demo_uploads_v1", _columnsDemoUploadsV1, _foreignKeysDemoUploadsV1, _indicesDemoUploadsV1)
        val _existingDemoUploadsV1: TableInfo = read(connection, "demo_uploads_v1")
        if (!_infoDemoUploadsV1.equals(_existingDemoUploadsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """demo_uploads_v1.
              | Expected:
              |""".trimMargin() + _infoDemoUploadsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingDemoUploadsV1)
        }
        val _columnsDemoCopiesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDemoCopiesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("demoId", TableInfo.Column("demoId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("demoVersion", TableInfo.Column("demoVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("doneBytes", TableInfo.Column("doneBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("projectionJson", TableInfo.Column("projectionJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("metadataJson", TableInfo.Column("metadataJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoCopiesV1.put("changedAtMs", TableInfo.Column("changedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDemoCopiesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDemoCopiesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDemoCopiesV1.add(TableInfo.Index("index_demo_copies_v1_owner_status", false, listOf("owner", "status"), listOf("ASC", "ASC")))
        val _infoDemoCopiesV1: TableInfo = TableInfo("demo_copies_v1", _columnsDemoCopiesV1, _foreignKeysDemoCopiesV1, _indicesDemoCopiesV1)
        val _existingDemoCopiesV1: TableInfo = read(connection, "demo_copies_v1")
        if (!_infoDemoCopiesV1.equals(_existingDemoCopiesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """demo_copies_v1.
              | Expected:
              |""".trimMargin() + _infoDemoCopiesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingDemoCopiesV1)
        }
        val _columnsSpeechTranscriptsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSpeechTranscriptsV1.put("readerId", TableInfo.Column("readerId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("identityEpoch", TableInfo.Column("identityEpoch", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("sourceKind", TableInfo.Column("sourceKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("text", TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechTranscriptsV1.put("cachedAtMs", TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpeechTranscriptsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSpeechTranscriptsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSpeechTranscriptsV1.add(TableInfo.Index("index_speech_transcripts_v1_reader", false, listOf("readerId", "identityEpoch"), listOf("ASC", "ASC")))
        val _infoSpeechTranscriptsV1: TableInfo = TableInfo("speech_transcripts_v1", _columnsSpeechTranscriptsV1, _foreignKeysSpeechTranscriptsV1, _indicesSpeechTranscriptsV1)
        val _existingSpeechTranscriptsV1: TableInfo = read(connection, "speech_transcripts_v1")
        if (!_infoSpeechTranscriptsV1.equals(_existingSpeechTranscriptsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """speech_transcripts_v1.
              | Expected:
              |""".trimMargin() + _infoSpeechTranscriptsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingSpeechTranscriptsV1)
        }
        val _columnsSavedComparisonsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedComparisonsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("projectId", TableInfo.Column("projectId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("accountEpoch", TableInfo.Column("accountEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("serverRevision", TableInfo.Column("serverRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("localRevision", TableInfo.Column("localRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("descriptorJson", TableInfo.Column("descriptorJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("conflictRevision", TableInfo.Column("conflictRevision", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("conflictTitle", TableInfo.Column("conflictTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("conflictDescriptorJson", TableInfo.Column("conflictDescriptorJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("conflictDeleted", TableInfo.Column("conflictDeleted", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("refusal", TableInfo.Column("refusal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedComparisonsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedComparisonsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSavedComparisonsV1.add(TableInfo.Index("index_saved_comparisons_v1_owner_deleted_createdAtMs", false, listOf("owner", "deleted", "createdAtMs"), listOf("ASC", "ASC", "ASC")))
        _indicesSavedComparisonsV1.add(TableInfo.Index("index_saved_comparisons_v1_owner_dirty", false, listOf("owner", "dirty"), listOf("ASC", "ASC")))
        val _infoSavedComparisonsV1: TableInfo = TableInfo("saved_comparisons_v1", _columnsSavedComparisonsV1, _foreignKeysSavedComparisonsV1, _indicesSavedComparisonsV1)
        val _existingSavedComparisonsV1: TableInfo = read(connection, "saved_comparisons_v1")
        if (!_infoSavedComparisonsV1.equals(_existingSavedComparisonsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """saved_comparisons_v1.
              | Expected:
              |""".trimMargin() + _infoSavedComparisonsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingSavedComparisonsV1)
        }
        val _columnsSavedComparisonOutboxV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedComparisonOutboxV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("requestId", TableInfo.Column("requestId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("accountEpoch", TableInfo.Column("accountEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("localRevision", TableInfo.Column("localRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("expectedServerRevision", TableInfo.Column("expectedServerRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("sentAtMs", TableInfo.Column("sentAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("retryAtMs", TableInfo.Column("retryAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonOutboxV1.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedComparisonOutboxV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedComparisonOutboxV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSavedComparisonOutboxV1.add(TableInfo.Index("index_saved_comparison_outbox_v1_owner_projectId", true, listOf("owner", "projectId"), listOf("ASC", "ASC")))
        _indicesSavedComparisonOutboxV1.add(TableInfo.Index("index_saved_comparison_outbox_v1_owner_retryAtMs", false, listOf("owner", "retryAtMs"), listOf("ASC", "ASC")))
        val _infoSavedComparisonOutboxV1: TableInfo = TableInfo("saved_comparison_outbox_v1", _columnsSavedComparisonOutboxV1, _foreignKeysSavedComparisonOutboxV1, _indicesSavedComparisonOutboxV1)
        val _existingSavedComparisonOutboxV1: TableInfo = read(connection, "saved_comparison_outbox_v1")
        if (!_infoSavedComparisonOutboxV1.equals(_existingSavedComparisonOutboxV1)) {
          return RoomOpenDelegate.ValidationResult(false, """saved_comparison_outbox_v1.
              | Expected:
              |""".trimMargin() + _infoSavedComparisonOutboxV1 + """
              |
              | Found:
              |""".trimMargin() + _existingSavedComparisonOutboxV1)
        }
        val _columnsSavedComparisonsCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSavedComparisonsCursorV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsCursorV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsCursorV1.put("accountEpoch", TableInfo.Column("accountEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSavedComparisonsCursorV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSavedComparisonsCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSavedComparisonsCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSavedComparisonsCursorV1: TableInfo = TableInfo("saved_comparisons_cursor_v1", _columnsSavedComparisonsCursorV1, _foreignKeysSavedComparisonsCursorV1, _indicesSavedComparisonsCursorV1)
        val _existingSavedComparisonsCursorV1: TableInfo = read(connection, "saved_comparisons_cursor_v1")
        if (!_infoSavedComparisonsCursorV1.equals(_existingSavedComparisonsCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """saved_comparisons_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoSavedComparisonsCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingSavedComparisonsCursorV1)
        }
        val _columnsChatAccountStateV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatAccountStateV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountStateV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountStateV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountStateV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountStateV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountStateV1.put("bits", TableInfo.Column("bits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountStateV1.put("stateSeq", TableInfo.Column("stateSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatAccountStateV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatAccountStateV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatAccountStateV1: TableInfo = TableInfo("chat_account_state_v1", _columnsChatAccountStateV1, _foreignKeysChatAccountStateV1, _indicesChatAccountStateV1)
        val _existingChatAccountStateV1: TableInfo = read(connection, "chat_account_state_v1")
        if (!_infoChatAccountStateV1.equals(_existingChatAccountStateV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_account_state_v1.
              | Expected:
              |""".trimMargin() + _infoChatAccountStateV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatAccountStateV1)
        }
        val _columnsChatAccountOutboxV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatAccountOutboxV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("opId", TableInfo.Column("opId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("bits", TableInfo.Column("bits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountOutboxV1.put("refusal", TableInfo.Column("refusal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatAccountOutboxV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatAccountOutboxV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatAccountOutboxV1.add(TableInfo.Index("index_chat_account_outbox_v1_owner_accountId_groupId_generation", false, listOf("owner", "accountId", "groupId", "generation"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoChatAccountOutboxV1: TableInfo = TableInfo("chat_account_outbox_v1", _columnsChatAccountOutboxV1, _foreignKeysChatAccountOutboxV1, _indicesChatAccountOutboxV1)
        val _existingChatAccountOutboxV1: TableInfo = read(connection, "chat_account_outbox_v1")
        if (!_infoChatAccountOutboxV1.equals(_existingChatAccountOutboxV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_account_outbox_v1.
              | Expected:
              |""".trimMargin() + _infoChatAccountOutboxV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatAccountOutboxV1)
        }
        val _columnsChatAccountCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatAccountCursorV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("stateAfter", TableInfo.Column("stateAfter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("contentAfter", TableInfo.Column("contentAfter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("stateThrough", TableInfo.Column("stateThrough", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("contentThrough", TableInfo.Column("contentThrough", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("olderBefore", TableInfo.Column("olderBefore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountCursorV1.put("olderDone", TableInfo.Column("olderDone", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatAccountCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatAccountCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatAccountCursorV1: TableInfo = TableInfo("chat_account_cursor_v1", _columnsChatAccountCursorV1, _foreignKeysChatAccountCursorV1, _indicesChatAccountCursorV1)
        val _existingChatAccountCursorV1: TableInfo = read(connection, "chat_account_cursor_v1")
        if (!_infoChatAccountCursorV1.equals(_existingChatAccountCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_account_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoChatAccountCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatAccountCursorV1)
        }
        val _columnsChatAccountMessagesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatAccountMessagesV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("arrivalSeq", TableInfo.Column("arrivalSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("selfAuthored", TableInfo.Column("selfAuthored", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountMessagesV1.put("published", TableInfo.Column("published", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatAccountMessagesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatAccountMessagesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatAccountMessagesV1.add(TableInfo.Index("index_chat_account_messages_v1_owner_accountId_groupId_generation_messageId", true, listOf("owner", "accountId", "groupId", "generation", "messageId"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoChatAccountMessagesV1: TableInfo = TableInfo("chat_account_messages_v1", _columnsChatAccountMessagesV1, _foreignKeysChatAccountMessagesV1, _indicesChatAccountMessagesV1)
        val _existingChatAccountMessagesV1: TableInfo = read(connection, "chat_account_messages_v1")
        if (!_infoChatAccountMessagesV1.equals(_existingChatAccountMessagesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_account_messages_v1.
              | Expected:
              |""".trimMargin() + _infoChatAccountMessagesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatAccountMessagesV1)
        }
        val _columnsChatAccountActionsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatAccountActionsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("actionId", TableInfo.Column("actionId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("throughAssociation", TableInfo.Column("throughAssociation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("throughArrival", TableInfo.Column("throughArrival", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("afterAssociation", TableInfo.Column("afterAssociation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatAccountActionsV1.put("bits", TableInfo.Column("bits", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatAccountActionsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatAccountActionsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatAccountActionsV1: TableInfo = TableInfo("chat_account_actions_v1", _columnsChatAccountActionsV1, _foreignKeysChatAccountActionsV1, _indicesChatAccountActionsV1)
        val _existingChatAccountActionsV1: TableInfo = read(connection, "chat_account_actions_v1")
        if (!_infoChatAccountActionsV1.equals(_existingChatAccountActionsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_account_actions_v1.
              | Expected:
              |""".trimMargin() + _infoChatAccountActionsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatAccountActionsV1)
        }
        val _columnsAlbumAccountCopiesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlbumAccountCopiesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccountCopiesV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccountCopiesV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccountCopiesV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccountCopiesV1.put("runId", TableInfo.Column("runId", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccountCopiesV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 6, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumAccountCopiesV1.put("authorityEpoch", TableInfo.Column("authorityEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumAccountCopiesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumAccountCopiesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumAccountCopiesV1: TableInfo = TableInfo("album_account_copies_v1", _columnsAlbumAccountCopiesV1, _foreignKeysAlbumAccountCopiesV1, _indicesAlbumAccountCopiesV1)
        val _existingAlbumAccountCopiesV1: TableInfo = read(connection, "album_account_copies_v1")
        if (!_infoAlbumAccountCopiesV1.equals(_existingAlbumAccountCopiesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """album_account_copies_v1.
              | Expected:
              |""".trimMargin() + _infoAlbumAccountCopiesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumAccountCopiesV1)
        }
        val _columnsAnnotationAttachmentDraftsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnnotationAttachmentDraftsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("draftId", TableInfo.Column("draftId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("bindingVersion", TableInfo.Column("bindingVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("sourcePtsUs", TableInfo.Column("sourcePtsUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("drawing", TableInfo.Column("drawing", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("cueText", TableInfo.Column("cueText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("cueId", TableInfo.Column("cueId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("takeId", TableInfo.Column("takeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("stem", TableInfo.Column("stem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("preSkipSamples", TableInfo.Column("preSkipSamples", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("interrupted", TableInfo.Column("interrupted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationAttachmentDraftsV1.put("failure", TableInfo.Column("failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnnotationAttachmentDraftsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnnotationAttachmentDraftsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnnotationAttachmentDraftsV1: TableInfo = TableInfo("annotation_attachment_drafts_v1", _columnsAnnotationAttachmentDraftsV1, _foreignKeysAnnotationAttachmentDraftsV1, _indicesAnnotationAttachmentDraftsV1)
        val _existingAnnotationAttachmentDraftsV1: TableInfo = read(connection, "annotation_attachment_drafts_v1")
        if (!_infoAnnotationAttachmentDraftsV1.equals(_existingAnnotationAttachmentDraftsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """annotation_attachment_drafts_v1.
              | Expected:
              |""".trimMargin() + _infoAnnotationAttachmentDraftsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingAnnotationAttachmentDraftsV1)
        }
        val _columnsRunMarkEditOpsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRunMarkEditOpsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("operationId", TableInfo.Column("operationId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("markId", TableInfo.Column("markId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("bindingVersion", TableInfo.Column("bindingVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("expectedRevision", TableInfo.Column("expectedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("localOrder", TableInfo.Column("localOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRunMarkEditOpsV1.put("append", TableInfo.Column("append", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRunMarkEditOpsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRunMarkEditOpsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRunMarkEditOpsV1: TableInfo = TableInfo("run_mark_edit_ops_v1", _columnsRunMarkEditOpsV1, _foreignKeysRunMarkEditOpsV1, _indicesRunMarkEditOpsV1)
        val _existingRunMarkEditOpsV1: TableInfo = read(connection, "run_mark_edit_ops_v1")
        if (!_infoRunMarkEditOpsV1.equals(_existingRunMarkEditOpsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """run_mark_edit_ops_v1.
              | Expected:
              |""".trimMargin() + _infoRunMarkEditOpsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRunMarkEditOpsV1)
        }
        val _columnsSpeechRecognitionRequestsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSpeechRecognitionRequestsV1.put("readerId", TableInfo.Column("readerId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("epoch", TableInfo.Column("epoch", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("requestId", TableInfo.Column("requestId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("pending", TableInfo.Column("pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("principalDeviceId", TableInfo.Column("principalDeviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("principalAccountId", TableInfo.Column("principalAccountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSpeechRecognitionRequestsV1.put("principalBindingVersion", TableInfo.Column("principalBindingVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSpeechRecognitionRequestsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSpeechRecognitionRequestsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSpeechRecognitionRequestsV1.add(TableInfo.Index("index_speech_recognition_requests_v1_readerId_sourceKey_pending", false, listOf("readerId", "sourceKey", "pending"), listOf("ASC", "ASC", "ASC")))
        val _infoSpeechRecognitionRequestsV1: TableInfo = TableInfo("speech_recognition_requests_v1", _columnsSpeechRecognitionRequestsV1, _foreignKeysSpeechRecognitionRequestsV1, _indicesSpeechRecognitionRequestsV1)
        val _existingSpeechRecognitionRequestsV1: TableInfo = read(connection, "speech_recognition_requests_v1")
        if (!_infoSpeechRecognitionRequestsV1.equals(_existingSpeechRecognitionRequestsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """speech_recognition_requests_v1.
              | Expected:
              |""".trimMargin() + _infoSpeechRecognitionRequestsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingSpeechRecognitionRequestsV1)
        }
        val _columnsRecordingSafeOutputJobsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordingSafeOutputJobsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("outputId", TableInfo.Column("outputId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("sourceDigest", TableInfo.Column("sourceDigest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("sourceJson", TableInfo.Column("sourceJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("permitJson", TableInfo.Column("permitJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("inventoryJson", TableInfo.Column("inventoryJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("proofJson", TableInfo.Column("proofJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("publicationJson", TableInfo.Column("publicationJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("failure", TableInfo.Column("failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSafeOutputJobsV1.put("changedAtMs", TableInfo.Column("changedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingSafeOutputJobsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingSafeOutputJobsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecordingSafeOutputJobsV1.add(TableInfo.Index("index_recording_safe_output_jobs_v1_owner_riderId_sessionId_runId_cameraId_sourceDigest", true, listOf("owner", "riderId", "sessionId", "runId", "cameraId", "sourceDigest"), listOf("ASC", "ASC", "ASC", "ASC", "ASC", "ASC")))
        _indicesRecordingSafeOutputJobsV1.add(TableInfo.Index("index_recording_safe_output_jobs_v1_owner_stage_outputId", false, listOf("owner", "stage", "outputId"), listOf("ASC", "ASC", "ASC")))
        _indicesRecordingSafeOutputJobsV1.add(TableInfo.Index("index_recording_safe_output_jobs_v1_owner_streamId", true, listOf("owner", "streamId"), listOf("ASC", "ASC")))
        val _infoRecordingSafeOutputJobsV1: TableInfo = TableInfo("recording_safe_output_jobs_v1", _columnsRecordingSafeOutputJobsV1, _foreignKeysRecordingSafeOutputJobsV1, _indicesRecordingSafeOutputJobsV1)
        val _existingRecordingSafeOutputJobsV1: TableInfo = read(connection, "recording_safe_output_jobs_v1")
        if (!_infoRecordingSafeOutputJobsV1.equals(_existingRecordingSafeOutputJobsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """recording_safe_output_jobs_v1.
              | Expected:
              |""".trimMargin() + _infoRecordingSafeOutputJobsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingSafeOutputJobsV1)
        }
        val _columnsReviewCreationSidecarsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReviewCreationSidecarsV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("importId", TableInfo.Column("importId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("creatorAccountId", TableInfo.Column("creatorAccountId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("creatorBindingVersion", TableInfo.Column("creatorBindingVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("identityEpoch", TableInfo.Column("identityEpoch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("generation", TableInfo.Column("generation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("selectionEpoch", TableInfo.Column("selectionEpoch", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("receiptId", TableInfo.Column("receiptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("creationDigest", TableInfo.Column("creationDigest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("assertionJson", TableInfo.Column("assertionJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("receiptJson", TableInfo.Column("receiptJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCreationSidecarsV1.put("refusalCode", TableInfo.Column("refusalCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviewCreationSidecarsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReviewCreationSidecarsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReviewCreationSidecarsV1.add(TableInfo.Index("index_review_creation_sidecars_v1_owner_importId", true, listOf("owner", "importId"), listOf("ASC", "ASC")))
        _indicesReviewCreationSidecarsV1.add(TableInfo.Index("index_review_creation_sidecars_v1_receiptId", true, listOf("receiptId"), listOf("ASC")))
        val _infoReviewCreationSidecarsV1: TableInfo = TableInfo("review_creation_sidecars_v1", _columnsReviewCreationSidecarsV1, _foreignKeysReviewCreationSidecarsV1, _indicesReviewCreationSidecarsV1)
        val _existingReviewCreationSidecarsV1: TableInfo = read(connection, "review_creation_sidecars_v1")
        if (!_infoReviewCreationSidecarsV1.equals(_existingReviewCreationSidecarsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """review_creation_sidecars_v1.
              | Expected:
              |""".trimMargin() + _infoReviewCreationSidecarsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingReviewCreationSidecarsV1)
        }
        val _columnsReviewCacheCopiesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReviewCacheCopiesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("cacheId", TableInfo.Column("cacheId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("storageOwner", TableInfo.Column("storageOwner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("outputId", TableInfo.Column("outputId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("coverageVersion", TableInfo.Column("coverageVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("outputVersion", TableInfo.Column("outputVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("manifestDigest", TableInfo.Column("manifestDigest", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("manifestJson", TableInfo.Column("manifestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("outputBindingToken", TableInfo.Column("outputBindingToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("attemptBindingVersion", TableInfo.Column("attemptBindingVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("attemptIdentityEpoch", TableInfo.Column("attemptIdentityEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("attemptSelectionEpoch", TableInfo.Column("attemptSelectionEpoch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("wanted", TableInfo.Column("wanted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("failure", TableInfo.Column("failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheCopiesV1.put("changedAtMs", TableInfo.Column("changedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviewCacheCopiesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReviewCacheCopiesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReviewCacheCopiesV1.add(TableInfo.Index("index_review_cache_copies_v1_full_output", true, listOf("owner", "accountId", "channelId", "generation", "riderId", "sessionId", "runId", "cameraId", "storageOwner", "outputId", "coverageVersion", "outputVersion", "manifestDigest"), listOf("ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC")))
        _indicesReviewCacheCopiesV1.add(TableInfo.Index("index_review_cache_copies_v1_work", false, listOf("owner", "accountId", "state", "cacheId"), listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoReviewCacheCopiesV1: TableInfo = TableInfo("review_cache_copies_v1", _columnsReviewCacheCopiesV1, _foreignKeysReviewCacheCopiesV1, _indicesReviewCacheCopiesV1)
        val _existingReviewCacheCopiesV1: TableInfo = read(connection, "review_cache_copies_v1")
        if (!_infoReviewCacheCopiesV1.equals(_existingReviewCacheCopiesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """review_cache_copies_v1.
              | Expected:
              |""".trimMargin() + _infoReviewCacheCopiesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingReviewCacheCopiesV1)
        }
        val _columnsReviewCacheFilesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReviewCacheFilesV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("cacheId", TableInfo.Column("cacheId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("fileId", TableInfo.Column("fileId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("assetId", TableInfo.Column("assetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("trackId", TableInfo.Column("trackId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("partSequence", TableInfo.Column("partSequence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("sha256Hex", TableInfo.Column("sha256Hex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReviewCacheFilesV1.put("parentFileId", TableInfo.Column("parentFileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReviewCacheFilesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReviewCacheFilesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReviewCacheFilesV1.add(TableInfo.Index("index_review_cache_files_v1_path", true, listOf("owner", "relativePath"), listOf("ASC", "ASC")))
        val _infoReviewCacheFilesV1: TableInfo = TableInfo("review_cache_files_v1", _columnsReviewCacheFilesV1, _foreignKeysReviewCacheFilesV1, _indicesReviewCacheFilesV1)
        val _existingReviewCacheFilesV1: TableInfo = read(connection, "review_cache_files_v1")
        if (!_infoReviewCacheFilesV1.equals(_existingReviewCacheFilesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """review_cache_files_v1.
              | Expected:
              |""".trimMargin() + _infoReviewCacheFilesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingReviewCacheFilesV1)
        }
        val _columnsBackupArchivesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBackupArchivesV1.put("archiveId", TableInfo.Column("archiveId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("formatVersion", TableInfo.Column("formatVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("capturedAtMs", TableInfo.Column("capturedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("importedAtMs", TableInfo.Column("importedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("mediaIncluded", TableInfo.Column("mediaIncluded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("entries", TableInfo.Column("entries", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("files", TableInfo.Column("files", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("remoteOnly", TableInfo.Column("remoteOnly", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("pendingBytes", TableInfo.Column("pendingBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("manifestSha256", TableInfo.Column("manifestSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("contentSha256", TableInfo.Column("contentSha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupArchivesV1.put("originArchiveId", TableInfo.Column("originArchiveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBackupArchivesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBackupArchivesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBackupArchivesV1: TableInfo = TableInfo("backup_archives_v1", _columnsBackupArchivesV1, _foreignKeysBackupArchivesV1, _indicesBackupArchivesV1)
        val _existingBackupArchivesV1: TableInfo = read(connection, "backup_archives_v1")
        if (!_infoBackupArchivesV1.equals(_existingBackupArchivesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """backup_archives_v1.
              | Expected:
              |""".trimMargin() + _infoBackupArchivesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingBackupArchivesV1)
        }
        val _columnsBackupEntriesV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBackupEntriesV1.put("archiveId", TableInfo.Column("archiveId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("entryId", TableInfo.Column("entryId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("logicalId", TableInfo.Column("logicalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("path", TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("media", TableInfo.Column("media", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBackupEntriesV1.put("availability", TableInfo.Column("availability", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBackupEntriesV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBackupEntriesV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBackupEntriesV1.add(TableInfo.Index("index_backup_entries_v1_archiveId_type", false, listOf("archiveId", "type"), listOf("ASC", "ASC")))
        val _infoBackupEntriesV1: TableInfo = TableInfo("backup_entries_v1", _columnsBackupEntriesV1, _foreignKeysBackupEntriesV1, _indicesBackupEntriesV1)
        val _existingBackupEntriesV1: TableInfo = read(connection, "backup_entries_v1")
        if (!_infoBackupEntriesV1.equals(_existingBackupEntriesV1)) {
          return RoomOpenDelegate.ValidationResult(false, """backup_entries_v1.
              | Expected:
              |""".trimMargin() + _infoBackupEntriesV1 + """
              |
              | Found:
              |""".trimMargin() + _existingBackupEntriesV1)
        }
        val _columnsLibraryFoldersV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLibraryFoldersV1.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryFoldersV1.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryFoldersV1.put("parentId", TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryFoldersV1.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryFoldersV1.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryFoldersV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibraryFoldersV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLibraryFoldersV1.add(TableInfo.Index("index_library_folders_v1_scope_parentId", false, listOf("scope", "parentId"), listOf("ASC", "ASC")))
        val _infoLibraryFoldersV1: TableInfo = TableInfo("library_folders_v1", _columnsLibraryFoldersV1, _foreignKeysLibraryFoldersV1, _indicesLibraryFoldersV1)
        val _existingLibraryFoldersV1: TableInfo = read(connection, "library_folders_v1")
        if (!_infoLibraryFoldersV1.equals(_existingLibraryFoldersV1)) {
          return RoomOpenDelegate.ValidationResult(false, """library_folders_v1.
              | Expected:
              |""".trimMargin() + _infoLibraryFoldersV1 + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryFoldersV1)
        }
        val _columnsLibraryMembersV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLibraryMembersV1.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryMembersV1.put("folderId", TableInfo.Column("folderId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryMembersV1.put("ref", TableInfo.Column("ref", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryMembersV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibraryMembersV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLibraryMembersV1.add(TableInfo.Index("index_library_members_v1_scope_ref", false, listOf("scope", "ref"), listOf("ASC", "ASC")))
        val _infoLibraryMembersV1: TableInfo = TableInfo("library_members_v1", _columnsLibraryMembersV1, _foreignKeysLibraryMembersV1, _indicesLibraryMembersV1)
        val _existingLibraryMembersV1: TableInfo = read(connection, "library_members_v1")
        if (!_infoLibraryMembersV1.equals(_existingLibraryMembersV1)) {
          return RoomOpenDelegate.ValidationResult(false, """library_members_v1.
              | Expected:
              |""".trimMargin() + _infoLibraryMembersV1 + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryMembersV1)
        }
        val _columnsDemoItemsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDemoItemsV1.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("uploaderId", TableInfo.Column("uploaderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("uploaderName", TableInfo.Column("uploaderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("durationUs", TableInfo.Column("durationUs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("trashedAt", TableInfo.Column("trashedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDemoItemsV1.put("audio", TableInfo.Column("audio", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDemoItemsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDemoItemsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDemoItemsV1: TableInfo = TableInfo("demo_items_v1", _columnsDemoItemsV1, _foreignKeysDemoItemsV1, _indicesDemoItemsV1)
        val _existingDemoItemsV1: TableInfo = read(connection, "demo_items_v1")
        if (!_infoDemoItemsV1.equals(_existingDemoItemsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """demo_items_v1.
              | Expected:
              |""".trimMargin() + _infoDemoItemsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingDemoItemsV1)
        }
        val _columnsLibraryCursorV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLibraryCursorV1.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryCursorV1.put("upTo", TableInfo.Column("upTo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryCursorV1.put("pulledAtMs", TableInfo.Column("pulledAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryCursorV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibraryCursorV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibraryCursorV1: TableInfo = TableInfo("library_cursor_v1", _columnsLibraryCursorV1, _foreignKeysLibraryCursorV1, _indicesLibraryCursorV1)
        val _existingLibraryCursorV1: TableInfo = read(connection, "library_cursor_v1")
        if (!_infoLibraryCursorV1.equals(_existingLibraryCursorV1)) {
          return RoomOpenDelegate.ValidationResult(false, """library_cursor_v1.
              | Expected:
              |""".trimMargin() + _infoLibraryCursorV1 + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryCursorV1)
        }
        val _columnsLibraryOpsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLibraryOpsV1.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryOpsV1.put("scope", TableInfo.Column("scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryOpsV1.put("opId", TableInfo.Column("opId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryOpsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryOpsV1.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryOpsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryOpsV1.put("ackUpTo", TableInfo.Column("ackUpTo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryOpsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibraryOpsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLibraryOpsV1.add(TableInfo.Index("index_library_ops_v1_opId", true, listOf("opId"), listOf("ASC")))
        _indicesLibraryOpsV1.add(TableInfo.Index("index_library_ops_v1_scope_seq", false, listOf("scope", "seq"), listOf("ASC", "ASC")))
        val _infoLibraryOpsV1: TableInfo = TableInfo("library_ops_v1", _columnsLibraryOpsV1, _foreignKeysLibraryOpsV1, _indicesLibraryOpsV1)
        val _existingLibraryOpsV1: TableInfo = read(connection, "library_ops_v1")
        if (!_infoLibraryOpsV1.equals(_existingLibraryOpsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """library_ops_v1.
              | Expected:
              |""".trimMargin() + _infoLibraryOpsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryOpsV1)
        }
        val _columnsChatFileTransfersV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatFileTransfersV1.put("owner", TableInfo.Column("owner", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("fileId", TableInfo.Column("fileId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("direction", TableInfo.Column("direction", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("groupId", TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("uri", TableInfo.Column("uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("target", TableInfo.Column("target", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("doneBits", TableInfo.Column("doneBits", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("doneCount", TableInfo.Column("doneCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("pendingIdx", TableInfo.Column("pendingIdx", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFileTransfersV1.put("pendingPlainSha", TableInfo.Column("pendingPlainSha", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatFileTransfersV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatFileTransfersV1: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatFileTransfersV1.add(TableInfo.Index("chat_file_transfers_v1_message", false, listOf("owner", "messageId"), listOf("ASC", "ASC")))
        val _infoChatFileTransfersV1: TableInfo = TableInfo("chat_file_transfers_v1", _columnsChatFileTransfersV1, _foreignKeysChatFileTransfersV1, _indicesChatFileTransfersV1)
        val _existingChatFileTransfersV1: TableInfo = read(connection, "chat_file_transfers_v1")
        if (!_infoChatFileTransfersV1.equals(_existingChatFileTransfersV1)) {
          return RoomOpenDelegate.ValidationResult(false, """chat_file_transfers_v1.
              | Expected:
              |""".trimMargin() + _infoChatFileTransfersV1 + """
              |
              | Found:
              |""".trimMargin() + _existingChatFileTransfersV1)
        }
        val _columnsVideoThreadItemsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadItemsV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("threadId", TableInfo.Column("threadId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("ordinal", TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("publicationSeq", TableInfo.Column("publicationSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("sourceSeq", TableInfo.Column("sourceSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("section", TableInfo.Column("section", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("authorAccount", TableInfo.Column("authorAccount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("replyKind", TableInfo.Column("replyKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("replyId", TableInfo.Column("replyId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("mentionsJson", TableInfo.Column("mentionsJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("recordingType", TableInfo.Column("recordingType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("anchorScope", TableInfo.Column("anchorScope", "TEXT", true, 0, "'moment'", TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("cameraId", TableInfo.Column("cameraId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("streamId", TableInfo.Column("streamId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("sourcePtsUs", TableInfo.Column("sourcePtsUs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("endCameraId", TableInfo.Column("endCameraId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("endStreamId", TableInfo.Column("endStreamId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("endPtsUs", TableInfo.Column("endPtsUs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("authorDevice", TableInfo.Column("authorDevice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("authorName", TableInfo.Column("authorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadItemsV1.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadItemsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadItemsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadItemsV1: TableInfo = TableInfo("video_thread_items_v1", _columnsVideoThreadItemsV1, _foreignKeysVideoThreadItemsV1, _indicesVideoThreadItemsV1)
        val _existingVideoThreadItemsV1: TableInfo = read(connection, "video_thread_items_v1")
        if (!_infoVideoThreadItemsV1.equals(_existingVideoThreadItemsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_items_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadItemsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadItemsV1)
        }
        val _columnsVideoThreadCardsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadCardsV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("threadId", TableInfo.Column("threadId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("channelId", TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("generation", TableInfo.Column("generation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("firstPublicationSeq", TableInfo.Column("firstPublicationSeq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("activitySeq", TableInfo.Column("activitySeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("liveCount", TableInfo.Column("liveCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("recordingCount", TableInfo.Column("recordingCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("openKind", TableInfo.Column("openKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("openId", TableInfo.Column("openId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("latestKind", TableInfo.Column("latestKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("latestId", TableInfo.Column("latestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("hidden", TableInfo.Column("hidden", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCardsV1.put("title", TableInfo.Column("title", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadCardsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadCardsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadCardsV1: TableInfo = TableInfo("video_thread_cards_v1", _columnsVideoThreadCardsV1, _foreignKeysVideoThreadCardsV1, _indicesVideoThreadCardsV1)
        val _existingVideoThreadCardsV1: TableInfo = read(connection, "video_thread_cards_v1")
        if (!_infoVideoThreadCardsV1.equals(_existingVideoThreadCardsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_cards_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadCardsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadCardsV1)
        }
        val _columnsVideoThreadSeenV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadSeenV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("threadId", TableInfo.Column("threadId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("channelId", TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadSeenV1.put("seenAtMs", TableInfo.Column("seenAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadSeenV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadSeenV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadSeenV1: TableInfo = TableInfo("video_thread_seen_v1", _columnsVideoThreadSeenV1, _foreignKeysVideoThreadSeenV1, _indicesVideoThreadSeenV1)
        val _existingVideoThreadSeenV1: TableInfo = read(connection, "video_thread_seen_v1")
        if (!_infoVideoThreadSeenV1.equals(_existingVideoThreadSeenV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_seen_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadSeenV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadSeenV1)
        }
        val _columnsVideoThreadReadCutoffsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadReadCutoffsV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadReadCutoffsV1.put("channelId", TableInfo.Column("channelId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadReadCutoffsV1.put("generation", TableInfo.Column("generation", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadReadCutoffsV1.put("allReadSeq", TableInfo.Column("allReadSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadReadCutoffsV1.put("admissionSeq", TableInfo.Column("admissionSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadReadCutoffsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadReadCutoffsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadReadCutoffsV1: TableInfo = TableInfo("video_thread_read_cutoffs_v1", _columnsVideoThreadReadCutoffsV1, _foreignKeysVideoThreadReadCutoffsV1, _indicesVideoThreadReadCutoffsV1)
        val _existingVideoThreadReadCutoffsV1: TableInfo = read(connection, "video_thread_read_cutoffs_v1")
        if (!_infoVideoThreadReadCutoffsV1.equals(_existingVideoThreadReadCutoffsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_read_cutoffs_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadReadCutoffsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadReadCutoffsV1)
        }
        val _columnsVideoThreadOpsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadOpsV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("operationId", TableInfo.Column("operationId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("riderId", TableInfo.Column("riderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("refKind", TableInfo.Column("refKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("refId", TableInfo.Column("refId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("threadId", TableInfo.Column("threadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("bindingVersion", TableInfo.Column("bindingVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("scopeGroup", TableInfo.Column("scopeGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("scopeGeneration", TableInfo.Column("scopeGeneration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("localOrder", TableInfo.Column("localOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("retryAtMs", TableInfo.Column("retryAtMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadOpsV1.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadOpsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadOpsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadOpsV1: TableInfo = TableInfo("video_thread_ops_v1", _columnsVideoThreadOpsV1, _foreignKeysVideoThreadOpsV1, _indicesVideoThreadOpsV1)
        val _existingVideoThreadOpsV1: TableInfo = read(connection, "video_thread_ops_v1")
        if (!_infoVideoThreadOpsV1.equals(_existingVideoThreadOpsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_ops_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadOpsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadOpsV1)
        }
        val _columnsVideoThreadCursorsV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadCursorsV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCursorsV1.put("stream", TableInfo.Column("stream", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCursorsV1.put("after", TableInfo.Column("after", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCursorsV1.put("through", TableInfo.Column("through", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadCursorsV1.put("snapshot", TableInfo.Column("snapshot", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadCursorsV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadCursorsV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadCursorsV1: TableInfo = TableInfo("video_thread_cursors_v1", _columnsVideoThreadCursorsV1, _foreignKeysVideoThreadCursorsV1, _indicesVideoThreadCursorsV1)
        val _existingVideoThreadCursorsV1: TableInfo = read(connection, "video_thread_cursors_v1")
        if (!_infoVideoThreadCursorsV1.equals(_existingVideoThreadCursorsV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_cursors_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadCursorsV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadCursorsV1)
        }
        val _columnsVideoThreadDirtyV1: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVideoThreadDirtyV1.put("ns", TableInfo.Column("ns", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("threadId", TableInfo.Column("threadId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("riderId", TableInfo.Column("riderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("runId", TableInfo.Column("runId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("scopeGroup", TableInfo.Column("scopeGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("scopeGeneration", TableInfo.Column("scopeGeneration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("markedAtMs", TableInfo.Column("markedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoThreadDirtyV1.put("refsJson", TableInfo.Column("refsJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoThreadDirtyV1: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoThreadDirtyV1: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoThreadDirtyV1: TableInfo = TableInfo("video_thread_dirty_v1", _columnsVideoThreadDirtyV1, _foreignKeysVideoThreadDirtyV1, _indicesVideoThreadDirtyV1)
        val _existingVideoThreadDirtyV1: TableInfo = read(connection, "video_thread_dirty_v1")
        if (!_infoVideoThreadDirtyV1.equals(_existingVideoThreadDirtyV1)) {
          return RoomOpenDelegate.ValidationResult(false, """video_thread_dirty_v1.
              | Expected:
              |""".trimMargin() + _infoVideoThreadDirtyV1 + """
              |
              | Found:
              |""".trimMargin() + _existingVideoThreadDirtyV1)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Only tables named here trigger change notifications, so an observable query (Flow or LiveData)
   * over a table missing from this list never re-runs after writes to it. A table added to the
   * schema, or renamed to a new version suffix such as _v3, must be added here and in
   * clearAllTables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no full-text-search table needs its writes traced through a separate content
    // table.
    val shadowTablesMap = mutableMapOf<String, String>()
    // Empty because the schema declares no views. With an entry here, observers of a view would be
    // notified when any table it reads from changes.
    val viewTables = mutableMapOf<String, Set<String>>()
    return InvalidationTracker(this, shadowTablesMap, viewTables, "album_run_sources_v1",
        "clip_reviews_v1", "clip_review_marks_v1", "clip_trims_v1", "run_trims_v1", "camera_rotations_v1",
        "trusted_peers_v2", "pairing_acceptances_v2", "pairing_scanner_intents_v2",
        "pairing_revocations_v2", "camera_states_v2", "camera_session_owners_v2",
        "interval_executions_v2", "interval_commands_v2", "rider_plans_v2",
        "rider_plan_targets_v2", "remote_state_objects_v2", "rider_delivery_ledger_v2",
        "trusted_time_mappings_v2", "media_streams_v2", "media_tracks_v2", "media_assets_v2",
        "original_upload_intents_v2", "media_recovery_cursors_v2", "codec_capabilities_v2",
        "media_asset_timing_v2", "media_stream_timing_invalid_v2",
        "media_stream_timing_final_v2", "media_stream_timing_invalid_ack_v2", "album_walks_v2",
        "album_run_cache_v2", "album_access_fences_v2", "album_manifest_checks_v2",
        "album_hidden_v2", "album_checks_v2", "album_plan_index_v2", "album_copy_state_v2",
        "album_copies_v2", "album_copy_streams_v2", "album_stream_authority_v2",
        "album_names_v2", "preview_leases_v1", "album_lifecycle_v1", "media_retention_v1",
        "rider_target_settings_v1", "clip_metadata_sync_v1", "clip_metadata_cursor_v1",
        "clip_note_editors_v1", "cue_cards_v1", "album_imports_v1", "chat_messages_v1",
        "chat_voice_chunks_v1", "chat_blobs_v1", "chat_members_v1", "chat_sync_v1",
        "chat_tombstones_v1", "chat_file_deletions_v1", "chat_reservations_v1",
        "chat_group_fences_v1", "chat_pending_sends_v1", "chat_acks_v1",
        "camera_roster_groups_v1", "camera_roster_members_v1", "control_authority_bindings_v1",
        "camera_run_authorities_v1", "issuer_withdrawals_v1", "issuer_admission_epochs_v1",
        "chat_pairing_offers_v1", "chat_pairing_offers_meta_v1", "pairing_reconcile_cursor_v1",
        "camera_access_v1", "pending_join_v1", "settlement_generation_v1", "run_marks_v1",
        "run_marks_cursor_v1", "watch_invites_v1", "run_voiceovers_v1",
        "run_voiceovers_cursor_v1", "demo_uploads_v1", "demo_copies_v1",
        "speech_transcripts_v1", "saved_comparisons_v1", "saved_comparison_outbox_v1",
        "saved_comparisons_cursor_v1", "chat_account_state_v1", "chat_account_outbox_v1",
        "chat_account_cursor_v1", "chat_account_messages_v1", "chat_account_actions_v1",
        "album_account_copies_v1", "annotation_attachment_drafts_v1", "run_mark_edit_ops_v1",
        "speech_recognition_requests_v1", "recording_safe_output_jobs_v1",
        "review_creation_sidecars_v1", "review_cache_copies_v1", "review_cache_files_v1",
        "backup_archives_v1", "backup_entries_v1", "library_folders_v1", "library_members_v1",
        "demo_items_v1", "library_cursor_v1", "library_ops_v1", "chat_file_transfers_v1",
        "video_thread_items_v1", "video_thread_cards_v1", "video_thread_seen_v1",
        "video_thread_read_cutoffs_v1", "video_thread_ops_v1", "video_thread_cursors_v1",
        "video_thread_dirty_v1")
  }

  /**
   * Deletes every row from each listed table, leaving the tables and the schema version in place.
   * Room does not allow this on the main thread. The set of names must match the tracker list;
   * otherwise a table is either skipped or left unobserved while being cleared. The order here
   * differs slightly from the tracker list, for example media_assets_v2 comes after
   * media_asset_timing_v2.
   */
  public override fun clearAllTables() {
    // The true flag tells Room the schema has foreign keys. Room then holds off foreign key checks
    // until all deletes have run, so deleting a parent table before its children does not fail
    // part way.
    super.performClear(true, "album_run_sources_v1", "clip_reviews_v1", "clip_review_marks_v1",
        "clip_trims_v1", "run_trims_v1", "camera_rotations_v1", "trusted_peers_v2",
        "pairing_acceptances_v2", "pairing_scanner_intents_v2", "pairing_revocations_v2",
        "camera_states_v2", "camera_session_owners_v2", "interval_executions_v2",
        "interval_commands_v2", "rider_plans_v2", "rider_plan_targets_v2",
        "remote_state_objects_v2", "rider_delivery_ledger_v2", "trusted_time_mappings_v2",
        "media_streams_v2", "media_tracks_v2", "original_upload_intents_v2",
        "media_asset_timing_v2", "media_assets_v2", "media_recovery_cursors_v2",
        "codec_capabilities_v2", "media_stream_timing_invalid_v2",
        "media_stream_timing_final_v2", "media_stream_timing_invalid_ack_v2", "album_walks_v2",
        "album_run_cache_v2", "album_access_fences_v2", "album_manifest_checks_v2",
        "album_hidden_v2", "album_checks_v2", "album_plan_index_v2", "album_copy_state_v2",
        "album_copies_v2", "album_copy_streams_v2", "album_stream_authority_v2",
        "album_names_v2", "preview_leases_v1", "album_lifecycle_v1", "media_retention_v1",
        "rider_target_settings_v1", "clip_metadata_sync_v1", "clip_metadata_cursor_v1",
        "clip_note_editors_v1", "cue_cards_v1", "album_imports_v1", "chat_messages_v1",
        "chat_voice_chunks_v1", "chat_blobs_v1", "chat_members_v1", "chat_sync_v1",
        "chat_tombstones_v1", "chat_file_deletions_v1", "chat_reservations_v1",
        "chat_group_fences_v1", "chat_pending_sends_v1", "chat_acks_v1",
        "camera_roster_groups_v1", "camera_roster_members_v1", "control_authority_bindings_v1",
        "camera_run_authorities_v1", "issuer_withdrawals_v1", "issuer_admission_epochs_v1",
        "chat_pairing_offers_v1", "chat_pairing_offers_meta_v1", "pairing_reconcile_cursor_v1",
        "camera_access_v1", "pending_join_v1", "settlement_generation_v1", "run_marks_v1",
        "run_marks_cursor_v1", "watch_invites_v1", "run_voiceovers_v1",
        "run_voiceovers_cursor_v1", "demo_uploads_v1", "demo_copies_v1",
        "speech_transcripts_v1", "saved_comparisons_v1", "saved_comparison_outbox_v1",
        "saved_comparisons_cursor_v1", "chat_account_state_v1", "chat_account_outbox_v1",
        "chat_account_cursor_v1", "chat_account_messages_v1", "chat_account_actions_v1",
        "album_account_copies_v1", "annotation_attachment_drafts_v1", "run_mark_edit_ops_v1",
        "speech_recognition_requests_v1", "recording_safe_output_jobs_v1",
        "review_creation_sidecars_v1", "review_cache_copies_v1", "review_cache_files_v1",
        "backup_archives_v1", "backup_entries_v1", "library_folders_v1", "library_members_v1",
        "demo_items_v1", "library_cursor_v1", "library_ops_v1", "chat_file_transfers_v1",
        "video_thread_items_v1", "video_thread_cards_v1", "video_thread_seen_v1",
        "video_thread_read_cutoffs_v1", "video_thread_ops_v1", "video_thread_cursors_v1",
        "video_thread_dirty_v1")
  }

  /**
   * Room checks this map when the database is built. Each DAO's generated implementation reports
   * the converter classes it uses, and every one of them must be available to the builder, or the
   * build fails before any query runs. A DAO left out of this map is not checked, so a missing
   * converter would only surface when that DAO is first used.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
    // Keys are the DAO interfaces, not their generated implementations. A DAO that is added or
    // removed must be changed here together with its entry point on the database.
    _typeConvertersMap.put(TrustedPeerDao::class, TrustedPeerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PairingRevocationDao::class,
        PairingRevocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CameraJournalDao::class, CameraJournalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RiderPlanDao::class, RiderPlanDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StateObjectDao::class, StateObjectDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RiderDeliveryDao::class, RiderDeliveryDao_Impl.requiredConverters)
    _typeConvertersMap.put(TrustedTimeMappingDao::class,
        TrustedTimeMappingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MediaIndexDao::class, MediaIndexDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClipReviewDao::class, ClipReviewDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClipTrimDao::class, ClipTrimDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AlbumDao::class, AlbumDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PreviewLeaseDao::class, PreviewLeaseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClipMetadataDao::class, ClipMetadataDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CueCardDao::class, CueCardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RunMarkDao::class, RunMarkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(VideoThreadDao::class, VideoThreadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WatchInviteDao::class, WatchInviteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RunVoiceoverDao::class, RunVoiceoverDao_Impl.requiredConverters)
    _typeConvertersMap.put(DemoUploadDao::class, DemoUploadDao_Impl.requiredConverters)
    _typeConvertersMap.put(DemoCopyDao::class, DemoCopyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.requiredConverters)
    _typeConvertersMap.put(SpeechCacheDao::class, SpeechCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BackupArchiveDao::class, BackupArchiveDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatFileDao::class, ChatFileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RunSourceDao::class, RunSourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImportDao::class, ImportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SavedComparisonDao::class,
        SavedComparisonDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AccountStateDao::class, AccountStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnnotationAttachmentDao::class,
        AnnotationAttachmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SpeechRecognitionRequestDao::class,
        SpeechRecognitionRequestDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RecordingSafeOutputDao::class,
        RecordingSafeOutputDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReviewCreationDao::class, ReviewCreationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReviewCacheDao::class, ReviewCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TargetDao::class, TargetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CameraAuthorityDao::class,
        CameraAuthorityDao_Impl.requiredConverters)
    _typeConvertersMap.put(ChannelDao::class, ChannelDao_Impl.getRequiredConverters())
    // The map is built fresh on each call and is not cached here. It is returned as a mutable map,
    // but Room only reads it during setup.
    return _typeConvertersMap
  }

  // Database implementation: the lazily created DAO fields and the overrides that return each DAO,
  // plus the hooks for automatic migrations, which report no specs and no migrations.
  /**
   * Each DAO sits behind Kotlin's default lazy, which is synchronized, so concurrent first calls
   * still build only one DAO_Impl, and every later call returns that same object for this database
   * instance. Nothing is constructed until its getter is first called, so opening the database
   * builds no DAOs.
   */
  private val _trustedPeerDao: Lazy<TrustedPeerDao> = lazy {
    // Inside the lazy lambda, this is the enclosing database rather than the Lazy, so each DAO is
    // bound to the database instance that created it and must not be reused with another one.
    TrustedPeerDao_Impl(this)
  }

  private val _pairingRevocationDao: Lazy<PairingRevocationDao> = lazy {
    PairingRevocationDao_Impl(this)
  }

  private val _cameraJournalDao: Lazy<CameraJournalDao> = lazy {
    CameraJournalDao_Impl(this)
  }

  private val _riderPlanDao: Lazy<RiderPlanDao> = lazy {
    RiderPlanDao_Impl(this)
  }

  private val _stateObjectDao: Lazy<StateObjectDao> = lazy {
    StateObjectDao_Impl(this)
  }

  private val _riderDeliveryDao: Lazy<RiderDeliveryDao> = lazy {
    RiderDeliveryDao_Impl(this)
  }

  /**
   * TrustedPeerDao, PairingRevocationDao, CameraJournalDao, RiderPlanDao, StateObjectDao,
   * RiderDeliveryDao, TrustedTimeMappingDao, PreviewLeaseDao and ChannelDao have no import, so
   * they resolve from this package. Moving any of them to another package needs a matching import
   * here.
   */
  private val _trustedTimeMappingDao: Lazy<TrustedTimeMappingDao> = lazy {
    TrustedTimeMappingDao_Impl(this)
  }

  private val _mediaIndexDao: Lazy<MediaIndexDao> = lazy {
    MediaIndexDao_Impl(this)
  }

  private val _clipReviewDao: Lazy<ClipReviewDao> = lazy {
    ClipReviewDao_Impl(this)
  }

  private val _clipTrimDao: Lazy<ClipTrimDao> = lazy {
    ClipTrimDao_Impl(this)
  }

  private val _albumDao: Lazy<AlbumDao> = lazy {
    AlbumDao_Impl(this)
  }

  private val _previewLeaseDao: Lazy<PreviewLeaseDao> = lazy {
    PreviewLeaseDao_Impl(this)
  }

  private val _clipMetadataDao: Lazy<ClipMetadataDao> = lazy {
    ClipMetadataDao_Impl(this)
  }

  private val _cueCardDao: Lazy<CueCardDao> = lazy {
    CueCardDao_Impl(this)
  }

  private val _runMarkDao: Lazy<RunMarkDao> = lazy {
    RunMarkDao_Impl(this)
  }

  private val _videoThreadDao: Lazy<VideoThreadDao> = lazy {
    VideoThreadDao_Impl(this)
  }

  private val _watchInviteDao: Lazy<WatchInviteDao> = lazy {
    WatchInviteDao_Impl(this)
  }

  private val _runVoiceoverDao: Lazy<RunVoiceoverDao> = lazy {
    RunVoiceoverDao_Impl(this)
  }

  private val _demoUploadDao: Lazy<DemoUploadDao> = lazy {
    DemoUploadDao_Impl(this)
  }

  private val _demoCopyDao: Lazy<DemoCopyDao> = lazy {
    DemoCopyDao_Impl(this)
  }

  private val _libraryDao: Lazy<LibraryDao> = lazy {
    LibraryDao_Impl(this)
  }

  private val _speechCacheDao: Lazy<SpeechCacheDao> = lazy {
    SpeechCacheDao_Impl(this)
  }

  private val _backupArchiveDao: Lazy<BackupArchiveDao> = lazy {
    BackupArchiveDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _chatFileDao: Lazy<ChatFileDao> = lazy {
    ChatFileDao_Impl(this)
  }

  private val _runSourceDao: Lazy<RunSourceDao> = lazy {
    RunSourceDao_Impl(this)
  }

  private val _importDao: Lazy<ImportDao> = lazy {
    ImportDao_Impl(this)
  }

  private val _savedComparisonDao: Lazy<SavedComparisonDao> = lazy {
    SavedComparisonDao_Impl(this)
  }

  private val _accountStateDao: Lazy<AccountStateDao> = lazy {
    AccountStateDao_Impl(this)
  }

  private val _annotationAttachmentDao: Lazy<AnnotationAttachmentDao> = lazy {
    AnnotationAttachmentDao_Impl(this)
  }

  private val _speechRecognitionRequestDao: Lazy<SpeechRecognitionRequestDao> = lazy {
    SpeechRecognitionRequestDao_Impl(this)
  }

  private val _recordingSafeOutputDao: Lazy<RecordingSafeOutputDao> = lazy {
    RecordingSafeOutputDao_Impl(this)
  }

  private val _reviewCreationDao: Lazy<ReviewCreationDao> = lazy {
    ReviewCreationDao_Impl(this)
  }

  private val _reviewCacheDao: Lazy<ReviewCacheDao> = lazy {
    ReviewCacheDao_Impl(this)
  }

  private val _targetDao: Lazy<TargetDao> = lazy {
    TargetDao_Impl(this)
  }

  private val _cameraAuthorityDao: Lazy<CameraAuthorityDao> = lazy {
    CameraAuthorityDao_Impl(this)
  }

  /**
   * Adding a DAO takes three matching parts: an abstract getter on PoseV2Database, a lazy field
   * like this one, and an override returning its value. Leaving out the override leaves the
   * abstract getter unimplemented, and this class will not compile.
   */
  private val _channelDao: Lazy<ChannelDao> = lazy {
    ChannelDao_Impl(this)
  }

  /**
   * A new empty set is returned on each call, so no AutoMigrationSpec instance has to be supplied
   * when the database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>>
      = mutableSetOf()

  /**
   * The specs map is ignored and a new empty list is returned on each call, so this class
   * contributes no automatic migrations between schema versions. If an auto-migration is ever
   * added here, its spec class must also be listed in the set above.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> = mutableListOf()

  /**
   * Getters only read the lazy value, so the first call on any thread pays the construction cost.
   * If a DAO_Impl constructor throws, the exception reaches that caller and no value is stored, so
   * the next call tries to construct it again.
   */
  public override fun trustedPeerDao(): TrustedPeerDao = _trustedPeerDao.value

  public override fun pairingRevocationDao(): PairingRevocationDao = _pairingRevocationDao.value

  public override fun cameraJournalDao(): CameraJournalDao = _cameraJournalDao.value

  public override fun riderPlanDao(): RiderPlanDao = _riderPlanDao.value

  public override fun stateObjectDao(): StateObjectDao = _stateObjectDao.value

  public override fun riderDeliveryDao(): RiderDeliveryDao = _riderDeliveryDao.value

  public override fun trustedTimeMappingDao(): TrustedTimeMappingDao =
      _trustedTimeMappingDao.value

  public override fun mediaIndexDao(): MediaIndexDao = _mediaIndexDao.value

  public override fun clipReviewDao(): ClipReviewDao = _clipReviewDao.value

  public override fun clipTrimDao(): ClipTrimDao = _clipTrimDao.value

  public override fun albumDao(): AlbumDao = _albumDao.value

  public override fun previewLeaseDao(): PreviewLeaseDao = _previewLeaseDao.value

  public override fun clipMetadataDao(): ClipMetadataDao = _clipMetadataDao.value

  public override fun cueCardDao(): CueCardDao = _cueCardDao.value

  public override fun runMarkDao(): RunMarkDao = _runMarkDao.value

  public override fun videoThreadDao(): VideoThreadDao = _videoThreadDao.value

  public override fun watchInviteDao(): WatchInviteDao = _watchInviteDao.value

  public override fun runVoiceoverDao(): RunVoiceoverDao = _runVoiceoverDao.value

  public override fun demoUploadDao(): DemoUploadDao = _demoUploadDao.value

  public override fun demoCopyDao(): DemoCopyDao = _demoCopyDao.value

  public override fun libraryDao(): LibraryDao = _libraryDao.value

  public override fun speechCacheDao(): SpeechCacheDao = _speechCacheDao.value

  public override fun backupArchiveDao(): BackupArchiveDao = _backupArchiveDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun chatFileDao(): ChatFileDao = _chatFileDao.value

  public override fun runSourceDao(): RunSourceDao = _runSourceDao.value

  public override fun importDao(): ImportDao = _importDao.value

  public override fun savedComparisonDao(): SavedComparisonDao = _savedComparisonDao.value

  public override fun accountStateDao(): AccountStateDao = _accountStateDao.value

  public override fun annotationAttachmentDao(): AnnotationAttachmentDao =
      _annotationAttachmentDao.value

  public override fun speechRecognitionRequestDao(): SpeechRecognitionRequestDao =
      _speechRecognitionRequestDao.value

  public override fun recordingSafeOutputDao(): RecordingSafeOutputDao =
      _recordingSafeOutputDao.value

  public override fun reviewCreationDao(): ReviewCreationDao = _reviewCreationDao.value

  public override fun reviewCacheDao(): ReviewCacheDao = _reviewCacheDao.value

  public override fun targetDao(): TargetDao = _targetDao.value

  public override fun cameraAuthorityDao(): CameraAuthorityDao = _cameraAuthorityDao.value

  public override fun channelDao(): ChannelDao = _channelDao.value
}
