package africa.cloaf.sos.net

import java.net.URI
import java.net.URISyntaxException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A verified config: the payload of a signed `apk.json`. [ntfyUrl] is https with a
 * non-empty host (see [isAcceptableUrl]). [sha256] is a lowercase-hex digest;
 * [versionCode] and [versionName] name the APK it belongs to. A payload that fails
 * [verifyConfig] yields no RemoteConfig.
 */
data class RemoteConfig(
    val version: Long,
    val ntfyUrl: String,
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
)

/** Size ceiling for `apk.json`, checked BEFORE parsing. */
const val MAX_CONFIG_BYTES = 4096

/**
 * Shape-match `{"payload":"<b64-standard>","sig":"<b64-standard>"}`. Lenient about
 * whitespace, strict about field order. Standard base64 alphabet, `=` padding allowed.
 */
private val ENVELOPE_SHAPE = Regex(
    """\s*\{\s*"payload"\s*:\s*"([A-Za-z0-9+/=]+)"\s*,\s*"sig"\s*:\s*"([A-Za-z0-9+/=]+)"\s*}\s*""",
)

/**
 * Shape-match the payload itself: exactly these five fields, in this order, nothing else.
 * Every field is bounded in length and alphabet. `ntfyUrl` may hold no quotes,
 * backslashes, control characters or whitespace; that it is an https URL with a host is
 * checked separately ([isAcceptableUrl]).
 */
private val PAYLOAD_SHAPE = Regex(
    """\s*\{\s*"version"\s*:\s*(\d{1,18})\s*,\s*"ntfyUrl"\s*:\s*"([^"\\\p{Cntrl}\s]+)"\s*,""" +
        """\s*"versionCode"\s*:\s*(\d{1,9})\s*,""" +
        """\s*"versionName"\s*:\s*"([0-9A-Za-z.+-]{1,40})"\s*,""" +
        """\s*"sha256"\s*:\s*"([0-9a-f]{64})"\s*}\s*""",
)

/** Parses a base64 SubjectPublicKeyInfo (X.509) EC public key. */
fun publicKeyFromBase64(base64Der: String): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64Der.trim())))

/** Cap on the length of a signed ntfyUrl. */
private const val MAX_URL_CHARS = 500

/**
 * Conjunction — not disjunction: the URL must be https AND have a non-empty host AND
 * carry no userinfo; `https://` alone is not acceptable. Parsed with java.net.URI.
 */
fun isAcceptableUrl(ntfyUrl: String): Boolean {
    if (ntfyUrl.length > MAX_URL_CHARS) return false
    val uri = try {
        URI(ntfyUrl)
    } catch (_: URISyntaxException) {
        return false
    }
    return uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null
}

/**
 * Decide monotonicity given the candidate and the stored baseline: an older candidate is
 * rejected, an equal one records the latest, a newer one stores all.
 */
fun versionAction(candidate: Long, stored: Long): VersionAction = when {
    // Example: with stored 5, candidate 4 is rejected, 5 records the latest, and 6 stores all.
    candidate < stored -> VersionAction.REJECT
    candidate == stored -> VersionAction.RECORD_LATEST
    else -> VersionAction.STORE_ALL
}

/**
 * Verify and parse a signed pair. Checks, in order: size ceiling, envelope shape, signature
 * over the payload bytes, payload schema, ntfyUrl.
 */
fun verifyConfig(body: ByteArray, key: PublicKey): Result<RemoteConfig> {
    // The ceiling applies to the raw bytes before decoding, and an empty body also fails here.
    if (body.isEmpty() || body.size > MAX_CONFIG_BYTES) {
        return Result.failure(IllegalArgumentException("apk.json is ${body.size} bytes; allowed 1..$MAX_CONFIG_BYTES"))
    }
    // Invalid UTF-8 is replaced rather than thrown, and the replacement characters then fail the
    // envelope match.
    val text = body.toString(Charsets.UTF_8)
    val envelope = ENVELOPE_SHAPE.matchEntire(text)
        ?: return Result.failure(IllegalArgumentException("apk.json is not the expected {payload, sig} JSON"))

    val (payloadBytes, sig) = try {
        // The shape regex allows = anywhere, so misplaced padding makes the decoder throw, which
        // is caught below.
        Base64.getDecoder().decode(envelope.groupValues[1]) to Base64.getDecoder().decode(envelope.groupValues[2])
    } catch (e: IllegalArgumentException) {
        return Result.failure(IllegalArgumentException("apk.json payload or sig is not base64: ${e.message}"))
    }

    // GeneralSecurityException covers malformed sig AND malformed key: every failure is
    // just "does not verify".
    val verifies = try {
        // SHA256withECDSA expects a DER-encoded signature, so a raw r||s value does not verify.
        Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(payloadBytes) }.verify(sig)
    } catch (_: GeneralSecurityException) {
        false
    }
    if (!verifies) return Result.failure(SecurityException("apk.json signature does not match the public key"))

    // Signature before schema: an unsigned document is one failure class, not several.
    val fields = PAYLOAD_SHAPE.matchEntire(payloadBytes.toString(Charsets.UTF_8))
        ?: return Result.failure(IllegalArgumentException("apk.json payload is not the expected {version, ntfyUrl, versionCode, versionName, sha256} JSON"))
    val ntfyUrl = fields.groupValues[2]
    // A signed-but-unacceptable URL is still refused.
    if (!isAcceptableUrl(ntfyUrl)) {
        return Result.failure(IllegalArgumentException("apk.json ntfyUrl must be an https URL with a host"))
    }
    // The digit caps keep the conversions in range: 18 digits fit a Long and 9 fit an Int, so
    // neither toLong nor toInt can throw.
    return Result.success(
        RemoteConfig(
            fields.groupValues[1].toLong(),
            ntfyUrl,
            fields.groupValues[3].toInt(),
            fields.groupValues[4],
            fields.groupValues[5],
        ),
    )
}
