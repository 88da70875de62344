package africa.cloaf.sos.service

/** Why location isn't being delivered. */
enum class LocationIssue(val reason: String) {
    /**
     * Each reason is a lowercase phrase that reads as a sentence fragment.
     */
    NO_PERMISSION("location permission not granted"),
    SERVICES_OFF("location services are off"),
}
