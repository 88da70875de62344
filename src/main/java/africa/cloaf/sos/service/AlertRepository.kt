package africa.cloaf.sos.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide holder for the current [AlertState]. A StateFlow conflates to the latest value, so a
 * slow collector always renders the current truth rather than replaying an entire queue.
 */
object AlertRepository {
    private val _state = MutableStateFlow(AlertState())
    val state: StateFlow<AlertState> = _state.asStateFlow()

    /**
     * Atomic read-modify-write. Under contention the transform can run more than once, so it must
     * be side-effect free.
     */
    internal fun update(transform: (AlertState) -> AlertState) = _state.update(transform)
}
