package video.pose.app

import android.view.View
import android.view.ViewTreeObserver

/** Runs [action] once, posted after the view's next draw, and then drops the draw listener. */
internal fun afterNextDraw(view: View, action: () -> Unit) {
    view.viewTreeObserver.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
        private var posted = false
        override fun onDraw() {
            // onDraw can fire again before the posted block runs; the flag keeps action to a
            // single run.
            if (posted) return
            posted = true
            view.post {
                // Android forbids removing a draw listener inside onDraw, hence the post, and a
                // dead observer would throw on removal.
                if (view.viewTreeObserver.isAlive) {
                    view.viewTreeObserver.removeOnDrawListener(this)
                }
                action()
            }
        }
    })
}
