package africa.cloaf.sos.domain

/**
 * Tracks a press-and-hold with a caller-supplied clock. A press fires only
 * once the hold reaches [holdMillis]; release returns to Idle.
 * Fires at most once per press.
 */
class HoldStateMachine(val holdMillis: Long = 2_000) {
    sealed class State {
        object Idle : State()
        data class Holding(val startMillis: Long) : State()
        object Fired : State()
    }

    var state: State = State.Idle
        private set

    /** Begins a timed hold. Ignored unless the machine is Idle. */
    fun press(now: Long) {
        // A press while Holding keeps the first start time; one while Fired does nothing until
        // release.
        if (state is State.Idle) state = State.Holding(now)
    }

    /** Returns to Idle from any state. */
    fun release(now: Long) {
        state = State.Idle
    }

    /** Advances time; returns true exactly once when the hold reaches holdMillis. */
    fun update(now: Long): Boolean {
        val pressed = state as? State.Holding ?: return false
        // Fires once the elapsed time is at least holdMillis: pressed at 1000, fires at 3000 with
        // the default.
        if (now - pressed.startMillis < holdMillis) return false
        // Further updates return false until release() and a fresh press().
        state = State.Fired
        return true
    }

    /** 0..1 hold progress for animation. */
    fun progress(now: Long): Float = when (val s = state) {
        is State.Idle -> 0f
        is State.Fired -> 1f
        is State.Holding -> ((now - s.startMillis).toFloat() / holdMillis)
            .coerceIn(0f, 1f)
    }
}
