package africa.cloaf.sos.domain

/**
 * Who the alert is on behalf of: a display name and a phone number.
 */
data class Profile(
    val name: String,
    val phone: String,
)
