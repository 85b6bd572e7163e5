package video.pose.app.interval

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

// Database implementation: the lazily created DAO fields and the overrides that return each DAO,
// plus the hooks for automatic migrations, which report no specs and no migrations.
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName",
        "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class PoseV2Database_Impl : PoseV2Database() {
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
