/*
 * Runs authenticated control sessions with trusted peers over Wi-Fi Aware, with one Entry per peer
 * and at most MAX_SESSIONS entries at once. Outgoing links start in opportunity() and incoming
 * streams in accept(). Each path reserves an Entry, builds it within a connection timeout, waits
 * for the session to close and then disposes it. The entries, ordinal and revoked state is shared
 * under lock, and an entry stays usable only while current() holds. fenceAuthority() and
 * refreshAdmission() tear entries down from outside, and semaphores bound concurrent setups,
 * accepted streams and message handlers.
 */
package video.pose.app.nearby.aware

import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import video.pose.app.interval.TrustedPeerDao
import video.pose.app.v2link.AuthorityBoundControlLink
import video.pose.app.v2link.FrozenBleAuthority
import video.pose.app.v2link.KeystoreLtkUnwrapper
import video.pose.app.v2link.LtkUnwrapper
import video.pose.core.control.ControlSession
import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.EndInterval
import video.pose.core.interval.StopCamera
import video.pose.core.interval.V2LocalWire
import video.pose.core.log.EventLog
import video.pose.core.nearby.LocalRoute
import video.pose.core.protocol.DeviceRole
import video.pose.core.protocol.Envelope
import video.pose.core.protocol.MessageCodec
import video.pose.core.protocol.MessageType
import video.pose.core.protocol.PingPayload
import video.pose.core.transfer.ByteStream
import video.pose.core.transfer.SecureChannel
import video.pose.core.transfer.SecureControlLink
import video.pose.core.util.Clock
import video.pose.core.util.Ids
import video.pose.core.util.fromBase64
import video.pose.core.v2link.LocalPeerSessionRegistry

/**
 * connectionMs bounds each connection setup and is also the control session's request timeout.
 * linked runs once a link is registered, report receives status lines, and ended runs after every
 * dispose.
 */
class ProductionAwareControlAttachment(
    internal val self:String,
    internal val peers:TrustedPeerDao,
    private val registry:LocalPeerSessionRegistry,
    private val scope:CoroutineScope,
    private val clock:Clock,
    private val log:EventLog,
    internal val admitted:()->Boolean,
    internal val handler:()->ControlSession.Handler,
    internal val open:suspend(String)->ByteStream,
    internal val unwrapper:LtkUnwrapper=KeystoreLtkUnwrapper,
    private val linked:(String)->Unit={},
    private val report:(String)->Unit={},
    private val ended:()->Unit={},
    private val connectionMs:Long=35_000L
) {
    // ordinal records the counter's value at reservation. fenced is only ever set to true here, so
    // a fenced entry can be disposed but never revived.
    internal class Entry(val peer:String, val ordinal:Long) {
        @Volatile var fenced=false
        var authority:FrozenBleAuthority?=null
        var bound:AuthorityBoundControlLink?=null
        var session:ControlSession?=null
        var job:Job?=null
    }

    // lock guards entries, ordinal and revoked. Within this class revoked only grows, so a revoked
    // (peer, exchangeId) pair stays rejected by current(), even for a later entry of the same
    // peer.
    internal val lock=Any()
    private val entries=linkedMapOf<String,Entry>()
    private var ordinal=0L
    internal val revoked=mutableSetOf<Pair<String,String>>()
    // incoming caps concurrent accepted streams at 9 and acquiring caps outgoing setups at 2. The
    // other two permits are shared by all sessions' handlers, with stop commands kept on their own
    // single permit so ordinary traffic cannot take it.
    private val incoming=Semaphore(9)
    private val acquiring=Semaphore(2)
    private val ordinary=Semaphore(2)
    private val stopping=Semaphore(1)

    fun serving(peer:String):Boolean=synchronized(lock){
        // An absent peer gives null, and null==true is false.
        entries[peer]?.let{!it.fenced}==true
    }

    internal fun reserve(peer:String):Entry?=synchronized(lock){
        // The entry is inserted at once, so a second reserve for the same peer returns null until
        // dispose removes it.
        if(!admitted()||peer in entries||entries.size>=MAX_SESSIONS)return null
        ordinal++
        Entry(peer,ordinal).also{entries[peer]=it}
    }

    internal suspend fun current(entry:Entry):Boolean{
        // Liveness is checked both before and after the suspending isCurrent call, since a fence
        // or revocation can land while it runs. An entry whose authority is still null is never
        // current.
        val authority=entry.authority?:return false
        // The entry must still be registered, unfenced, unrevoked and admitted.
        fun live()=synchronized(lock){
            !entry.fenced&&entries[entry.peer]===entry&&
                (entry.peer to authority.exchangeId) !in revoked&&admitted()
        }
        return live()&&authority.platform=="android"&&authority.isCurrent(peers,unwrapper)&&live()
    }

    fun opportunity(peer:String){
        // Only the side with the lower id initiates the link.
        if(self>=peer||!acquiring.tryAcquire())return
        val entry=reserve(peer)
        // The permit was taken before reserve, so it must be returned when reservation fails.
        if(entry==null){
            acquiring.release()
            return
        }
        // The job is stored on the entry so fenceAuthority and refreshAdmission can cancel it.
        entry.job=scope.launch{
            val raw=Ref.ObjectRef<ByteStream?>()
            val channel=Ref.ObjectRef<SecureChannel?>()
            // releaseSlot makes the acquiring permit return exactly once: right after setup
            // succeeds, or in finally if setup threw or was cancelled.
            var releaseSlot=true
            try{
                try{
                    // A timeout from withTimeout is a CancellationException, so it takes the
                    // rethrow path below while finally still releases the permit and disposes.
                    withTimeout(connectionMs){
                        openOpportunity(entry,peer,raw,channel)
                    }
                    acquiring.release()
                    releaseSlot=false
                    // Waiting here keeps the entry alive until its session closes.
                    entry.session?.closed?.await()
                }catch(error:CancellationException){
                    throw error
                }catch(error:Exception){
                    report("event=control_closed reason=${error::class.simpleName}")
                }
            }finally{
                if(releaseSlot)acquiring.release()
                dispose(entry,channel.element,raw.element)
            }
        }
    }

    fun accept(stream:ByteStream,data:suspend(SecureChannel,String)->Unit){
        // Rejected streams are closed in a new coroutine because accept itself does not suspend.
        if(!admitted()||!incoming.tryAcquire()){scope.launch{stream.close()};return}
        scope.launch{
            // The refs carry out whatever acceptControl produced, so finally can clean up however
            // far setup got.
            val operation=checkNotNull(kotlin.coroutines.coroutineContext[Job])
            val channelRef=Ref.ObjectRef<SecureChannel?>()
            val authorityRef=Ref.ObjectRef<FrozenBleAuthority?>()
            val entryRef=Ref.ObjectRef<Entry?>()
            try{
                try{
                    withTimeout(connectionMs){
                        acceptControl(channelRef,stream,authorityRef,entryRef,operation)
                    }
                    // Without a control entry the stream is handed over as a data channel.
                    val entry=entryRef.element
                    // The !! and checkNotNull calls turn an incomplete setup into an
                    // IllegalStateException, which the catch below reports.
                    if(entry!=null)entry.session!!.closed.await()
                    else data(checkNotNull(channelRef.element),checkNotNull(authorityRef.element).exchangeId)
                }catch(error:CancellationException){
                    throw error
                }catch(error:Exception){
                    report("event=control_closed reason=${error::class.simpleName}")
                }
            }finally{
                val channel=channelRef.element
                // Without an entry, the channel is closed, or the raw stream if no channel was
                // built, under NonCancellable so cleanup completes for a cancelled job.
                entryRef.element?.let{dispose(it,channel,stream)}?:withContext(NonCancellable){
                    channel?.close()?:stream.close()
                }
                incoming.release()
            }
        }
    }

    internal suspend fun attach(entry:Entry,channel:SecureChannel,initiator:Boolean){
        // Each check in this sequence throws IllegalStateException and stops setup before the
        // session is registered.
        check(current(entry))
        val authority=checkNotNull(entry.authority)
        // The SupervisorJob is a child of scope's job, so one failing child leaves its siblings
        // running, while cancelling scope still ends the whole session.
        val childScope=CoroutineScope(scope.coroutineContext+SupervisorJob(scope.coroutineContext[Job]))
        val secure=SecureControlLink(channel,childScope,entry.peer,LocalRoute.WIFI_AWARE)
        val linkController=AuthorityBoundControlLink(
            secure,authority,self,{current(entry)}
        )
        entry.bound=linkController
        val connection=Ids.session()
        // The initiating side takes the RIDER role and the accepting side takes CAMERA.
        val role=if(initiator)DeviceRole.RIDER else DeviceRole.CAMERA
        val controlSession=ControlSession(
            linkController,childScope,clock,log,self,role,"Pose Video",{connection},authority::ltk,
            capabilities=listOf("ble-control","recording-intervals-v4","cmaf-preview-v1",
                "countdown-short-v1","camera-telemetry-v1","camera-viewfinder-v1"),
            requestTimeoutMs=connectionMs
        ).also{entry.session=it
            // Closing the session cancels childScope, which also ends the keepalive loop and any
            // running handlers.
            it.closed.invokeOnCompletion{childScope.cancel()}
        }
        // The handler always replies null, and any reply work runs in coroutines that dispatch
        // launches.
        controlSession.handler=object:ControlSession.Handler{
            override suspend fun handle(value:ControlSession,envelope:Envelope):ControlSession.Reply?{
                dispatch(entry,childScope,value,envelope)
                return null
            }
        }
        linkController.bindLocalNonce(controlSession.myNonce)
        linkController.start(childScope)
        controlSession.start()
        if(initiator)controlSession.helloAsInitiator(entry.peer)
        else controlSession.helloAsResponder()
        // A peer that lacks recording-intervals-v4 fails setup here.
        check(controlSession.peerSupports("recording-intervals-v4"))
        check(current(entry))
        check(linkController.authenticate(false))
        // Fencing and admission are re-checked under the same lock that fenceAuthority uses, so a
        // fence cannot land between the check and registry.attach.
        synchronized(lock){
            check(!entry.fenced&&admitted()&&entries[entry.peer]===entry)
            registry.attach(controlSession,DeliveryRoute.WIFI_AWARE)
        }
        linkController.releaseAdmission()
        // Checked again because current() may have changed while releaseAdmission or the earlier
        // calls ran.
        check(current(entry))
        linked(entry.peer)
        report("event=control_linked route=WIFI_AWARE peer=${entry.peer.takeLast(6)}")
        // Keepalive: ping while the link stays current, close the session otherwise.
        childScope.launch{
            while(isActive){
                // Every 5 000 ms a ping is sent with a 3 000 ms wait. Loss of currency or any
                // failed ping closes the session, which in turn cancels childScope.
                delay(5_000)
                if(!current(entry)){
                    controlSession.close()
                    return@launch
                }
                try{
                    controlSession.request(controlSession.newEnvelope(MessageType.PING,
                        MessageCodec.json.encodeToJsonElement(PingPayload(clock.nowMillis())) as JsonObject),3_000)
                }catch(error:CancellationException){
                    throw error
                }catch(error:Exception){
                    controlSession.close()
                    return@launch
                }
            }
        }
    }

    private fun dispatch(
        entry:Entry,
        childScope:CoroutineScope,
        controlSession:ControlSession,
        envelope:Envelope
    ){
        // Envelopes are ignored until the bound link exists and is authenticated.
        val bound=entry.bound?:return
        if(!bound.isAuthenticated())return
        // mayStop is true only for a StopCamera or EndInterval that this peer issued for this
        // device, and whose proof, verified with the peer's public key, yields that same command.
        // Any decode or verification error gives false.
        val mayStop=envelope.type==MessageType.INTERVAL_COMMAND&&runCatching{
            val delivery=V2LocalWire.decodeDelivery(envelope.payload)
            val command=delivery.command()
            (command is StopCamera||command is EndInterval)&&
                command.issuerDeviceId==entry.peer&&command.cameraId==self&&
                delivery.proof.verifiedCommand(fromBase64(entry.authority!!.publicSpkiBase64))==command
        }.getOrDefault(false)
        val semaphore=if(mayStop)stopping else ordinary
        // With no permit left, the envelope is dropped without a reply rather than queued.
        if(!semaphore.tryAcquire())return
        childScope.launch{
            try{
                try{
                    // Each handler gets 5 000 ms. Other failures are reported by class name, and
                    // the permit is released in every case.
                    withTimeout(5_000){dispatchReply(this@ProductionAwareControlAttachment,entry,controlSession,envelope)}
                }catch(error:CancellationException){
                    throw error
                }catch(error:Exception){
                    report("event=control_handler_failed reason=${error::class.simpleName}")
                }
            }finally{
                semaphore.release()
            }
        }
    }

    fun fenceAuthority(peer:String,exchange:String){
        // The pair is recorded as revoked even when no entry matches, and only an entry using that
        // exchange is fenced and detached. fence() and the job cancel run after the lock is
        // released.
        val target=synchronized(lock){
            revoked+=peer to exchange
            entries[peer]?.takeIf{it.authority?.exchangeId==exchange}?.also{
                it.fenced=true
                it.bound?.markFenced()
                it.session?.let(registry::detach)
            }
        }
        target?.bound?.fence()
        target?.job?.cancel()
    }

    fun refreshAdmission(){
        // Once admission is lost, every entry is marked fenced and detached under lock, then
        // fenced and cancelled outside it.
        if(admitted())return
        val snapshot=synchronized(lock){
            entries.values.toList().onEach{
                it.fenced=true
                it.bound?.markFenced()
                it.session?.let(registry::detach)
            }
        }
        snapshot.forEach{it.bound?.fence();it.job?.cancel()}
    }

    private suspend fun dispose(entry:Entry,channel:SecureChannel?,raw:ByteStream?){
        // The entry is fenced and detached first, so current() fails for any code still holding
        // it, before the closes run under NonCancellable.
        synchronized(lock){
            entry.fenced=true
            entry.bound?.markFenced()
            entry.session?.let(registry::detach)
        }
        withContext(NonCancellable){
            entry.session?.close()
            channel?.close()?:raw?.close()
        }
        // remove(peer, entry) deletes the mapping only if it still holds this same entry, so a
        // newer entry for the peer is left in place.
        synchronized(lock){entries.remove(entry.peer,entry)}
        ended()
    }

    companion object{
        const val CONTROL_FRAME_BYTES=8_192
        const val MAX_SESSIONS=7
    }
}
