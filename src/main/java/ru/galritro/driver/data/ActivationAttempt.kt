/*
 * Holds one activation request so it can be serialized, and prepare either reuses the previous
 * attempt or makes a new one with a fresh random requestId.
 */
package ru.galritro.driver.data

import kotlinx.serialization.Serializable
import java.security.SecureRandom
import java.util.Base64

@Serializable
internal data class ActivationAttempt(
    val baseUrl: String,
    val code: String,
    val requestId: String,
) {
    companion object {
        fun prepare(
            previous: ActivationAttempt?,
            baseUrl: String,
            code: String,
        ): ActivationAttempt {
            val normalizedBaseUrl = baseUrl.trim().trimEnd('/')
            // The URL is trimmed and its trailing slashes removed, but code is compared as given;
            // a retry with an equal URL and code keeps the old requestId.
            if (previous != null && previous.baseUrl == normalizedBaseUrl && previous.code == code) {
                return previous
            }

            val randomBytes = ByteArray(32)
            SecureRandom().nextBytes(randomBytes)
            // 32 random bytes encode as 43 URL-safe Base64 characters, since padding is removed.
            val requestId = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)
            return ActivationAttempt(normalizedBaseUrl, code, requestId)
        }
    }
}
