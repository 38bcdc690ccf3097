/*
 * Events are appended to a journal that is written to the store on every change, and `flush`
 * drains it by sending batches to the server and deleting whatever the server accepts. When a send
 * fails with a network or server error and the fallback settings are usable, a failed health probe
 * lets `relay` push statuses and a location through the fallback channel and mark them relayed.
 * The journal and its finish flag are shared by all calls: `journalMutex` guards each change to
 * them, and `syncMutex` lets only one flush run at a time.
 */
package ru.galritro.driver.data

import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps driver events in a persisted journal and delivers them over the primary
 * channel in bounded batches. When the server is unreachable it relays statuses
 * and a throttled location through the fallback channel, and ends the trip once
 * the journal has been drained.
 */
class DeliveryOutbox(
    private val store: DeliveryStore,
    private val transport: DriverTransport,
    private val now: () -> Instant = { Instant.now() },
) {
    // Held only for short journal read-modify-write steps and never during network calls, so
    // `enqueue` is not blocked while a flush waits on the server.
    private val journalMutex = Mutex()
    // Serializes `flush`, which is also what guards `lastFailedHealthProbe`, since only the flush
    // path reads or writes it.
    private val syncMutex = Mutex()

    // Replaced only through `persist`, so readers on any thread see the journal last saved to the
    // store.
    @Volatile
    var journal: DeliveryJournal = store.readDeliveryJournal()
        private set

    // Cleared after any successful sync, so the next failure probes health again.
    private var lastFailedHealthProbe: Instant? = null

    suspend fun enqueue(event: DriverEvent) {
        journalMutex.withLock {
            // After a finish request, new events are dropped without error.
            if (journal.finishRequested) return
            // Only the newest heartbeat is kept, e.g. [h1, s1] plus h2 becomes [s1, h2].
            val events = if (event.type == "heartbeat") {
                journal.events.filterNot { it.type == "heartbeat" }
            } else journal.events
            persist(journal.copy(events = events + event))
        }
    }

    suspend fun requestFinish() {
        journalMutex.withLock { persist(journal.copy(finishRequested = true)) }
    }

    suspend fun clear() {
        journalMutex.withLock { persist(DeliveryJournal()) }
    }

    suspend fun flush(
        baseUrl: String,
        token: String,
        driver: DriverSession,
        configuration: MobileFallbackConfiguration?,
        forceYandexOnly: Boolean = false,
    ): DeliveryOutcome = syncMutex.withLock {
        // This path skips the primary channel entirely and relays with no events counted as
        // confirmed.
        if (forceYandexOnly) {
            if (configuration?.isUsable() != true) return DeliveryOutcome(SyncResult.QUEUED, error = IllegalArgumentException("Нет настроек Яндекса. Подключитесь к GALRITRO для их получения"), fallbackActive = true)
            return relay(token, driver, configuration, emptyList())
        }

        val confirmed = mutableListOf<DriverEvent>()
        // Up to 20 rounds of 100 events each, so one call delivers at most 2000 events and
        // otherwise returns QUEUED.
        repeat(20) {
            val batch = journalMutex.withLock { journal.events.take(100) }
            if (batch.isEmpty()) return finishIfRequested(baseUrl, token, confirmed)
            val response = try {
                transport.sync(baseUrl, token, batch)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (caught: Exception) {
                if (caught is ApiException && caught.isInvalidSession) {
                    return DeliveryOutcome(SyncResult.INVALID_SESSION, confirmed, caught)
                }
                return relayAfterFailure(caught, baseUrl, token, driver, configuration, confirmed)
            }
            lastFailedHealthProbe = null
            // Only ids that are both accepted and in this batch count; accepted ids the server
            // reports for other events are ignored.
            val ids = response.accepted.toSet().intersect(batch.map(DriverEvent::id).toSet())
            journalMutex.withLock {
                persist(journal.copy(
                    events = journal.events.filterNot { it.id in ids },
                    relayedIds = journal.relayedIds - ids,
                ))
            }
            confirmed += batch.filter { it.id in ids }
            // Stops when nothing was accepted so the same batch is not resent in a loop; an empty
            // failure list maps to a 503 message.
            if (response.failed.isNotEmpty() || ids.isEmpty()) {
                return DeliveryOutcome(SyncResult.QUEUED, confirmed, rejectionMessage(response.failed))
            }
        }
        return DeliveryOutcome(SyncResult.QUEUED, confirmed)
    }

    private suspend fun finishIfRequested(
        httpUrl: String,
        driverToken: String,
        confirmed: List<DriverEvent>,
    ): DeliveryOutcome {
        // EMPTY means nothing was delivered by this call, not that the journal was empty at the
        // start.
        if (!journal.finishRequested) {
            return DeliveryOutcome(if (confirmed.isEmpty()) SyncResult.EMPTY else SyncResult.DELIVERED, confirmed)
        }
        return try {
            // A refusal throws and lands in the catch below, so the finish flag stays set and the
            // finish is retried on the next flush.
            if (!transport.deactivate(httpUrl, driverToken).ok) error("Сервер не подтвердил завершение рейса")
            DeliveryOutcome(SyncResult.FINISHED, confirmed)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            // An invalid session while finishing is reported as the session having ended.
            if (caught is ApiException && caught.isInvalidSession) DeliveryOutcome(SyncResult.SESSION_ENDED, confirmed)
            else DeliveryOutcome(SyncResult.QUEUED, confirmed, caught)
        }
    }

    private suspend fun relayAfterFailure(
        caught: Exception,
        httpUrl: String,
        driverToken: String,
        driver: DriverSession,
        fallback: MobileFallbackConfiguration?,
        confirmed: List<DriverEvent>,
    ): DeliveryOutcome {
        // Only I/O errors, 408 and 5xx responses can lead to relaying; any other failure just
        // leaves the events queued.
        val retryable = caught is IOException || (caught is ApiException && (caught.status == 408 || caught.status in 500..599))
        if (!retryable || fallback?.isUsable() != true) return DeliveryOutcome(SyncResult.QUEUED, confirmed, caught)
        // If a probe failed at second 100 and now is second 130, the gap of 30 falls in 0..59 and
        // relaying starts without probing; a negative gap probes again.
        val lastProbe = lastFailedHealthProbe
        // A failed health probe within the last minute means the server is still considered down.
        if (lastProbe != null && now().epochSecond - lastProbe.epochSecond in 0..59) {
            return relay(driverToken, driver, fallback, confirmed)
        }
        // Only I/O errors count as unreachable; any other exception from the probe propagates.
        val reachable = try { transport.health(httpUrl) } catch (ignored: IOException) { false }
        // A reachable server means the failure is not an outage, so nothing is relayed.
        return if (reachable) DeliveryOutcome(SyncResult.QUEUED, confirmed, caught) else {
            lastFailedHealthProbe = now()
            relay(driverToken, driver, fallback, confirmed)
        }
    }

    private suspend fun relay(
        driverToken: String,
        driver: DriverSession,
        fallback: MobileFallbackConfiguration,
        confirmed: List<DriverEvent>,
    ): DeliveryOutcome {
        var relayedAny = false
        // Candidates come from one snapshot taken before sending.
        val candidates = fallbackCandidates(journal, fallback.locationIntervalSec, now())
        return try {
            candidates.forEach { event ->
                transport.submitFallback(event, driver, driverToken, fallback)
                // Each event is marked right after it is sent, so a later failure does not resend
                // events already relayed.
                journalMutex.withLock { persist(journal.copy(
                    relayedIds = journal.relayedIds + event.id,
                    lastRelayedLocationAt = if (event.type == "location") now().toString() else journal.lastRelayedLocationAt,
                )) }
                relayedAny = true
            }
            // Still reports RELAYED when nothing new was sent but earlier relayed events remain in
            // the journal.
            DeliveryOutcome(if (!relayedAny && journal.relayedIds.isEmpty()) SyncResult.QUEUED else SyncResult.RELAYED, confirmed, fallbackActive = true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            DeliveryOutcome(if (relayedAny) SyncResult.RELAYED else SyncResult.QUEUED, confirmed, caught, fallbackActive = true)
        }
    }

    // The store is written first; if saving throws, the in-memory journal stays unchanged.
    private fun persist(value: DeliveryJournal) {
        store.saveDeliveryJournal(value)
        journal = value
    }

    companion object {
        fun fallbackCandidates(
            journal: DeliveryJournal,
            intervalSeconds: Long,
            now: Instant,
        ): List<DriverEvent> {
            val remaining = journal.events.filterNot { it.id in journal.relayedIds }
            // At most 25 statuses per relay, oldest first.
            val statuses = remaining.filter { it.type == "status" }.take(25)
            // An unparseable timestamp counts as no previous location, so one is due.
            val lastLocation = journal.lastRelayedLocationAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
            // The interval is at least 600 s: 300 gives 600, 900 gives 900.
            val locationIsDue = lastLocation == null || now.epochSecond - lastLocation.epochSecond >= max(600L, intervalSeconds)
            // Only the newest location is considered; if it was already relayed, older unrelayed
            // locations are not picked.
            val newestLocation = journal.events.lastOrNull { it.type == "location" }
                .takeIf { locationIsDue && it?.id !in journal.relayedIds }
            return statuses + listOfNotNull(newestLocation)
        }

        private fun rejectionMessage(failed: List<SyncFailure>): ApiException {
            // Checks run in priority order, e.g. failures [409, 403] give 401; failures of only
            // 408 or 429 give 503.
            val status = when {
                failed.any { it.status == 401 || it.status == 403 } -> 401
                failed.any { it.status == 409 } -> 409
                failed.any { it.status == 400 || it.status == 422 } -> 400
                failed.any { it.status in 400..499 && it.status !in setOf(408, 429) } -> 400
                else -> 503
            }
            return ApiException(status, when (status) {
                401 -> "Доступ к рейсу закрыт или изменён. Нужна помощь логиста; данные сохранены."
                409 -> "Событие не принято сервером: конфликт данных. Нужна помощь логиста; данные сохранены."
                400 -> "Событие не принято сервером: ошибка в данных. Нужна помощь логиста; данные сохранены."
                else -> "Сервер временно не подтвердил данные. Повторим отправку; данные сохранены."
            })
        }
    }
}
