package africa.cloaf.sos.net

/** The three ways a fetched config can relate to what is stored. */
enum class VersionAction { REJECT, RECORD_LATEST, STORE_ALL }
