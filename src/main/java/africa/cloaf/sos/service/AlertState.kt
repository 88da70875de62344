package africa.cloaf.sos.service

import africa.cloaf.sos.domain.AlertKind
import africa.cloaf.sos.domain.AlertType
import africa.cloaf.sos.domain.Fix

/**
 * Immutable snapshot of alert delivery.
 */
data class AlertState(
    val active: Boolean = false,
    val type: AlertType? = null,
    val status: SendStatus = SendStatus.IDLE,
    val lastKind: AlertKind? = null,
    val lastSentAtMillis: Long? = null,
    val lastError: String? = null,
    val lastFix: Fix? = null,
    val startedAtMillis: Long? = null,
    /** Why there's no location fix, if a known reason applies. */
    val locationIssue: LocationIssue? = null,
    /** When live sharing was stopped, if it was. */
    val liveSharingStoppedAtMillis: Long? = null,
)
