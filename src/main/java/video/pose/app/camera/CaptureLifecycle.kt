/*
 * A LifecycleOwner driven by hand and only on the main looper: prepare moves it to CREATED, resume
 * to RESUMED, and destroy ends it; prepare and resume fail once it is destroyed.
 */
package video.pose.app.camera

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

internal class CaptureLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    fun prepare() {
        check(Looper.myLooper() == Looper.getMainLooper())
        check(registry.currentState != Lifecycle.State.DESTROYED)
        registry.currentState = Lifecycle.State.CREATED
    }

    fun resume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        check(registry.currentState != Lifecycle.State.DESTROYED)
        registry.currentState = Lifecycle.State.RESUMED
    }

    fun destroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // LifecycleRegistry rejects a move straight from INITIALIZED to DESTROYED, so destroy
        // first steps through CREATED.
        if (registry.currentState == Lifecycle.State.INITIALIZED) {
            registry.currentState = Lifecycle.State.CREATED
        }
        registry.currentState = Lifecycle.State.DESTROYED
    }
}
