/*
 * Delivery stages for an alert send; AlertState starts at IDLE.
 */
package africa.cloaf.sos.service

enum class SendStatus { IDLE, SENDING, SENT, FAILED }
