package africa.cloaf.sos.domain

/** A location reading. accuracyM is null when the provider could not report it. */
data class Fix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float?,
    val timeMillis: Long,
    val provider: String,
)
