package video.pose.app

import java.util.concurrent.atomic.AtomicLong

// Turns a counter into a getter that reads its current value on each call.
val AtomicLongReader: (AtomicLong) -> () -> Long = { counter -> counter::get }
