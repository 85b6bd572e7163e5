package video.pose.app.interval

import androidx.room.InvalidationTracker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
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
