/*
 * Holds a serializable backup delivery setup for driver events, with missing JSON keys taking
 * their defaults. After loading, migratingLegacyCadence can rewrite the 1800-second interval to
 * 600, and isUsable gates whether the endpoint may be used.
 */
package ru.galritro.driver.data

import java.net.URI
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileFallbackConfiguration(
    val enabled: Boolean = false,
    val provider: String = "",
    @SerialName("survey_id") val surveyId: String? = null,
    @SerialName("submit_url") val submitUrl: String? = null,
    val fields: Map<String, String> = emptyMap(),
    @SerialName("location_interval_sec") val locationIntervalSec: Long = 600L,
    val disclosure: String = "Яндекс Формы используются как резервное средство доставки. В форму передаются номер водителя, время, событие и геопозиция."
) {
    // Replaces the legacy 30-minute location interval with the 10-minute default.
    fun migratingLegacyCadence(): MobileFallbackConfiguration =
        if (locationIntervalSec == 1_800L) copy(locationIntervalSec = 600L) else this

    // Only an enabled Yandex Forms endpoint for this survey, with all required field ids mapped, is accepted.
    fun isUsable(): Boolean {
        // A malformed submitUrl makes the URI constructor throw, which becomes false here; a null
        // URL parses as an empty URI and then fails the scheme check.
        val url = runCatching { URI(submitUrl.orEmpty()) }.getOrNull() ?: return false
        // The expected path embeds the id, so id "abc" requires "/v1/surveys/abc/form".
        val id = surveyId ?: return false
        // Port -1 means the URL names no port, so both the implicit and the explicit 443 pass.
        return enabled &&
            provider == "yandex_forms" &&
            id.isNotBlank() &&
            url.scheme == "https" &&
            url.host == "api.forms.yandex.net" &&
            url.port in setOf(-1, 443) &&
            url.userInfo == null &&
            url.query == null &&
            url.fragment == null &&
            url.path == "/v1/surveys/$id/form" &&
            listOf("driver", "event", "location", "technical")
                .all { key -> !fields[key].isNullOrBlank() }
    }
}
