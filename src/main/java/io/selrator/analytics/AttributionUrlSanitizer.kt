/*
 * Rebuilds a landing URL keeping only the allowlisted query parameters, so the copy stored with
 * attribution carries no other query values. The allowlist matches the keys AttributionTracker
 * reads from links, and the scheme, host and path pass through Uri.Builder unchanged.
 */
package io.selrator.analytics

import android.net.Uri

/**
 * Query parameter names that may be persisted from the user-supplied landing URL.
 * Anything outside this set is dropped before the attribution dictionary is built
 * and that dictionary is persisted to disk and sent to SelraTor servers.
 */
internal val ATTRIBUTION_PARAM_ALLOWLIST: Set<String> = setOf(
    "utm_source",
    "utm_medium",
    "utm_campaign",
    "utm_content",
    "utm_term",
    "gclid",
    "fbclid",
    "ttclid",
    "twclid",
    "li_fat_id",
    "msclkid",
    "ref"
)

/**
 * Returns a copy of [uri] with only allowlisted query parameters retained.
 * All other query parameters are dropped. Fragments are preserved.
 *
 * `fragment` is included in `Uri.buildUpon()`'s default state so it survives the
 * `clearQuery()` call below; we only strip the subset of the query-string.
 */
internal fun sanitizeAttributionUrl(
    uri: Uri,
    allowlist: Set<String> = ATTRIBUTION_PARAM_ALLOWLIST
): String {
    val builder = uri.buildUpon().clearQuery()
    val paramNames = uri.queryParameterNames ?: emptySet()
    // Every repeated value of a kept parameter is appended again, so ?ref=a&ref=b&x=1 becomes
    // ?ref=a&ref=b, and values are re-encoded by the builder.
    for (param in paramNames) {
        if (allowlist.contains(param)) {
            for (value in uri.getQueryParameters(param)) {
                builder.appendQueryParameter(param, value)
            }
        }
    }
    return builder.build().toString()
}
