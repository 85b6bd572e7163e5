/*
 * Merges ten store interfaces into one type, so a single implementation provides all of them.
 */
package video.pose.core.store

interface DeviceStore :
    PairingStore,
    SessionStore,
    CaptureStore,
    MarkStore,
    ReplicaStore,
    PeerStatusStore,
    RecordingObservationStore,
    DeviceIdentityStore,
    RunCancellationStore,
    StopIntentStore
