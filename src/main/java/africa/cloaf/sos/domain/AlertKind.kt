/*
 * Alert stage: each picks a message title; SAFE also forces priority 3.
 */
package africa.cloaf.sos.domain

enum class AlertKind { INITIAL, PRECISE, UPDATE, SAFE }
