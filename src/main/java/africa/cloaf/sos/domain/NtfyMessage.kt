package africa.cloaf.sos.domain

/** Protocol-independent outgoing message. */
data class NtfyMessage(
    val headers: Map<String, String>,
    val body: String,
)
