package africa.cloaf.sos.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale

/**
 * Builds a protocol-independent [NtfyMessage]. Every location line is preceded
 * by its own label (Location / Accuracy / Fix time), and any staleness or
 * missing-location note travels on the same lines — never as a standalone note.
 */
object AlertMessageBuilder {
    /** Fixes older than this are presented as last-known positions. */
    const val STALE_FIX_MILLIS: Long = 10 * 60 * 1000L

    /** Whole minutes the fix is older than the stale threshold, else null. */
    fun staleMinutes(fix: Fix, nowMillis: Long): Long? {
        val age = nowMillis - fix.timeMillis
        // Whole minutes, rounded down: an age of 630000 ms gives 10. An age of exactly 600000 ms
        // is not stale.
        return if (age > STALE_FIX_MILLIS) age / (60 * 1000L) else null
    }

    fun mapsUrl(lat: Double, lng: Double): String {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, e.g.
        // "-1.292066,36.821946".
        val point = String.format(Locale.ROOT, "%.6f,%.6f", lat, lng)
        return "https://www.google.com/maps/search/?api=1&query=$point"
    }

    fun build(
        kind: AlertKind,
        type: AlertType,
        profile: Profile,
        fix: Fix?,
        nowMillis: Long,
        zone: ZoneId,
        noFixReason: String? = null,
    ): NtfyMessage {
        val title = when (kind) {
            AlertKind.INITIAL -> "${type.title} — ${profile.name}"
            AlertKind.PRECISE -> "${type.title} — ${profile.name} — precise location"
            AlertKind.UPDATE -> "${type.title} — ${profile.name} — location update"
            AlertKind.SAFE -> "${profile.name} marked safe"
        }
        val safe = kind == AlertKind.SAFE
        // Insertion-ordered and mutable, so Click and Actions can be appended after the base
        // headers.
        val headers = linkedMapOf(
            // Non-ASCII titles are RFC 2047-encoded; pure-ASCII ones pass
            // through untouched.
            "Title" to encodeHeader(title),
            "Priority" to (if (safe) "3" else type.priority.toString()),
            "Tags" to (if (safe) "white_check_mark" else type.tags),
        )
        // Without a fix, no Click or Actions header is sent.
        if (fix != null) {
            val url = mapsUrl(fix.lat, fix.lng)
            headers["Click"] = url
            headers["Actions"] = "view, Open in Google Maps, '$url'"
        }
        return NtfyMessage(
            headers = headers,
            body = body(kind, type, profile, fix, nowMillis, zone, noFixReason),
        )
    }

    private fun body(
        kind: AlertKind,
        type: AlertType,
        profile: Profile,
        fix: Fix?,
        nowMillis: Long,
        zone: ZoneId,
        noFixReason: String?,
    ): String {
        val lines = mutableListOf<String>()
        // Leading sentence is for a human reader; every other line keeps its
        // "Label: value" shape.
        if (kind == AlertKind.SAFE) {
            lines += "${profile.name} marked themselves safe. Location sharing has stopped."
        }
        lines += "Name: ${profile.name}"
        lines += "Phone: ${profile.phone}"
        if (kind != AlertKind.SAFE) {
            lines += "Type: ${type.label}"
        }
        if (fix != null) {
            val stale = staleMinutes(fix, nowMillis)
            val note = if (stale != null) " (last known, $stale min old)" else ""
            lines += "Location: ${String.format(Locale.ROOT, "%.6f, %.6f", fix.lat, fix.lng)}$note"
            // Math.round on a Float yields an Int: 4.6 becomes "±5 m".
            val accuracy = fix.accuracyM?.let { "±${Math.round(it)} m" } ?: "unknown"
            lines += "Accuracy: $accuracy"
            lines += "Fix time: ${iso(fix.timeMillis, zone)}"
        } else {
            // A given reason takes precedence, including for SAFE.
            lines += when {
                noFixReason != null -> "Location: unavailable — $noFixReason"
                kind == AlertKind.SAFE -> "Location: not available"
                else -> "Location: not yet available — will follow"
            }
        }
        lines += "Sent: ${iso(nowMillis, zone)}"
        return lines.joinToString("\n")
    }

    /** ISO-8601 with offset in [zone], truncated to whole seconds. */
    private fun iso(millis: Long, zone: ZoneId): String =
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            Instant.ofEpochMilli(millis).atZone(zone).truncatedTo(ChronoUnit.SECONDS),
        )

    /** Encodes a header value only when it is not already plain ASCII. */
    private fun encodeHeader(value: String): String =
        if (value.all { it.code < 0x80 }) {
            value
        } else {
            // RFC 2047 "B" encoding: UTF-8 bytes in Base64 between "=?UTF-8?B?" and "?=".
            val encoded = Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))
            "=?UTF-8?B?$encoded?="
        }
}
