/*
 * Decides whether a URL may load by matching its origin against the local asset host or one
 * configured server.
 */
package com.tallevan.app

import java.net.URI

object TrustedWebOrigin {
  fun allows(url: String?, server: String, development: Boolean): Boolean {
    // A null or unparsable URL is rejected.
    val target = url ?: return false
    val parsed = runCatching { URI(target) }.getOrNull() ?: return false
    // Reject URL-userinfo tricks before origin comparison; otherwise
    // https://trusted.example@attacker.example resolves to attacker.example.
    if (parsed.rawUserInfo != null || parsed.host == null) return false
    val scheme = parsed.scheme?.lowercase()
    val port = if (parsed.port == -1) if (scheme == "https") 443 else 80 else parsed.port
    // The asset host is accepted even when no server is configured.
    if (scheme == "https" && parsed.host.equals("appassets.androidplatform.net", ignoreCase = true) && port == 443) return true
    if (server.isEmpty()) return false
    val configured = runCatching { URI(server) }.getOrNull() ?: return false
    val configuredScheme = configured.scheme?.lowercase()
    // Plain http is accepted only when development is true.
    if (scheme != "https" && !(development && scheme == "http")) return false
    val configuredPort = if (configured.port == -1) if (configuredScheme == "https") 443 else 80 else configured.port
    // Compare the full origin (scheme, host and port) against the configured server.
    return configured.rawUserInfo == null && scheme == configuredScheme &&
      parsed.host.equals(configured.host, ignoreCase = true) && port == configuredPort
  }
}
