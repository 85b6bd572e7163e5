package video.pose.app.interval

import androidx.room.InvalidationTracker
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
import kotlin.reflect.KClass

/**
 * Room database implementation that lists every table for change tracking and for clearing, and
 * maps each DAO to the converters it needs. The suppressed warnings cover the casts and
 * underscore-prefixed local names used below.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "LocalFunctionName")
public class PoseV2Database_Impl : PoseV2Database() {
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
    _typeConvertersMap.put(RiderDeliveryDao::class, RiderDeliveryDao_Impl.getRequiredConverters())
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
    _typeConvertersMap.put(RunVoiceoverDao::class, RunVoiceoverDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DemoUploadDao::class, DemoUploadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DemoCopyDao::class, DemoCopyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LibraryDao::class, LibraryDao_Impl.getRequiredConverters())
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
        CameraAuthorityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChannelDao::class, ChannelDao_Impl.getRequiredConverters())
    // The map is built fresh on each call and is not cached here. It is returned as a mutable map,
    // but Room only reads it during setup.
    return _typeConvertersMap
  }
}
