package africa.cloaf.sos.ui

/** The ring animation modes. */
enum class HaloMode { IDLE, HOLD, PULSE }
