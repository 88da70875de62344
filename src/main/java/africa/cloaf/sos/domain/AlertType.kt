/*
 * Emergency categories, each supplying an alert's title, priority header, comma-separated tags and
 * body label.
 */
package africa.cloaf.sos.domain

enum class AlertType(
    val title: String,
    val priority: Int,
    val tags: String,
    val label: String,
) {
    /**
     * Only SOS uses priority 5.
     */
    SOS("SOS ALERT", 5, "rotating_light,sos", "SOS"),
    MEDICAL("MEDICAL EMERGENCY", 4, "ambulance", "Medical"),
    ROADSIDE("ROADSIDE ASSISTANCE", 4, "car", "Roadside"),
    POLICE("POLICE NEEDED", 4, "police_car", "Police"),
}
