/*
 * Runs a driver's trip session on the device: activating with a trip code, sending statuses,
 * location fixes and heartbeats, and mirroring every step into a local trip archive. Public calls
 * build DriverEvent values through newEvent and pass them to enqueue, which writes an archive
 * record, appends to the outbox and requests background sync. They then call flushQueue, which
 * under syncMutex flushes the outbox, probes the network at most once a minute, uploads archives
 * and folds the outcome into the single DriverUiState flow. Session data lives in three places at
 * once: storage (persisted), the in-memory token and fallbackConfiguration, and _state.
 * clearLocalSession resets all three, but only once the outbox is empty, and archive write
 * failures become a notice instead of aborting delivery.
 */
package ru.galritro.driver.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.galritro.driver.location.LocationTrackingService
import ru.galritro.driver.sync.SyncWorker

/**
 * Construction has side effects beyond setting fields: it reads the persisted session, restarts
 * the trip archive for a restored session and may schedule background sync.
 */
class DriverRepository(context: Context) {

    companion object {
        /**
         * Unique work name used with ExistingWorkPolicy.KEEP in scheduleSync, so while a sync job
         * is pending, further requests under this name are ignored and at most one waits in the
         * queue.
         */
        const val SYNC_WORK = "galritro-driver-sync"
    }

    /**
     * Methods keep only the application context, so registerReceiver and WorkManager calls are not
     * tied to a short-lived screen context.
     */
    private val context = context.applicationContext

    /**
     * One JSON setup serves storage, the archive and event encoding: unknown server keys are
     * ignored on decode, default values are written, and null properties are left out instead of
     * being written as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val storage = SessionStorage(context, json)

    private val api = ApiClient(json)

    /**
     * Declared after storage and api because it takes both, and before _state because the _state
     * initializer reads outbox.journal; initializers run top to bottom.
     */
    private val outbox = DeliveryOutbox(storage, api)

    /**
     * Archive files sit in a subfolder of the app's private files directory, so they survive
     * process restarts until the archive code removes them.
     */
    private val archive = TripArchive(
        directory = File(context.filesDir, "trip-archives"),
        json = json,
    )

    /**
     * Supplies the network snapshot attached to archive records and the probe that flushQueue runs
     * at most once per minute.
     */
    private val diagnostics = NetworkDiagnostics(context)

    /**
     * Serializes flushQueue with the channel switch in selectYandexOnly, so an outbox flush always
     * sees forceYandexOnly either before or after a change, never halfway through it.
     */
    private val syncMutex = Mutex()

    /**
     * Decides which fixes become location events; reset on every real tracking toggle and on
     * session clear, so a new tracking run starts with no history.
     */
    private val locationPolicy = AdaptiveLocationPolicy()

    /**
     * Cached copy of the persisted fallback configuration, passed to every outbox.flush; refreshed
     * by refreshFallbackConfiguration and set to null on activation and on session clear.
     */
    private var fallbackConfiguration: MobileFallbackConfiguration? = storage.fallbackConfiguration

    /**
     * Null means no active session. It is marked volatile because callers on different coroutines
     * read and write it, and the initial UI session below is shown only when a token was stored.
     */
    @Volatile
    private var token: String? = storage.readToken()

    /**
     * These throttle clocks live only in memory, so after a process restart the first heartbeat,
     * probe and fallback refresh run without waiting.
     */
    private var lastHeartbeatAttempt: Instant? = null
    private var lastProbeAt: Instant? = null
    private var lastFallbackRefreshAttempt: Instant? = null
    /**
     * Selects the fallback refresh interval: 6 hours after a successful fetch, 5 minutes after a
     * failed one.
     */
    private var lastFallbackRefreshSucceeded = false
    /**
     * Latest raw fix with its archived JSON, kept so a probe taken within 120 s of the fix can
     * attach its coordinates; it is not persisted.
     */
    private var latestRawLocation: Pair<Instant, JsonObject>? = null

    /**
     * Rebuilds the UI from storage. The session is shown only with a token, and tracking only when
     * it was enabled, a token exists and no finish is pending. The saved status string is matched
     * to DriverStatus by wireValue and becomes null when no entry matches. The disclosure is shown
     * only for a usable configuration.
     */
    private val _state =
        MutableStateFlow(
            DriverUiState(
                baseUrl = storage.baseUrl,
                session =
                    storage.readSession()
                        ?.takeIf { token != null },
                trackingEnabled =
                    storage.trackingEnabled
                        && token != null
                        && !outbox.journal.finishRequested,
                queuedEvents = outbox.journal.events.size,
                relayedEvents = outbox.journal.relayedIds.size,
                forceYandexOnly = storage.forceYandexOnly,
                disclosure = fallbackConfiguration?.takeIf(MobileFallbackConfiguration::isUsable)?.disclosure,
                finishPending = outbox.journal.finishRequested,
                status =
                    storage.lastStatus
                        ?.let { saved ->
                            DriverStatus.entries.firstOrNull { it.wireValue == saved }
                        },
                lastLocationAt = storage.lastLocationAt,
                latestAccuracy = storage.latestAccuracy,
            ),
        )

    val state: StateFlow<DriverUiState> = _state.asStateFlow()

    /**
     * For a restored session the archive is restarted with the stored token and sealed when a
     * finish was requested before the restart. Any leftover archive triggers background sync, and
     * an app_started session record is written last.
     */
    init {
        if (state.value.session != null) {
            recordSafely {
                // The non-null assertion holds because the check just above passed and nothing
                // between changes the state.
                archive.start(state.value.baseUrl, state.value.session!!, token.orEmpty())
                if (state.value.finishPending) archive.seal()
            }
        }
        if (archive.hasPending()) scheduleSync()
        recordSession("app_started")
    }

    /**
     * Later API calls, archive syncs and probes all read baseUrl from state, so changing it during
     * a session redirects every subsequent request.
     */
    fun updateBaseUrl(value: String) {
        storage.baseUrl = value
        _state.value = _state.value.copy(baseUrl = value)
    }

    /**
     * appState is copied into every new event and every session record, so this change shows up in
     * all of them from now on.
     */
    fun updateAppState(value: String) {
        _state.value = _state.value.copy(appState = value)
        recordSession("app_state")
    }

    /**
     * Returns at once when a switch is already running or the value is unchanged. The progress
     * flag is set outside the mutex, so the UI reflects the switch even while it waits for a
     * running flush. fallbackActive mirrors the choice only until the next flush replaces it with
     * the outcome.
     */
    suspend fun selectYandexOnly(enabled: Boolean) {
        if (state.value.changingDeliveryChannel || state.value.forceYandexOnly == enabled) return
        _state.value = _state.value.copy(changingDeliveryChannel = true)
        try {
            syncMutex.withLock {
                storage.forceYandexOnly = enabled
                _state.value = _state.value.copy(
                    fallbackActive = enabled,
                    forceYandexOnly = enabled,
                    error = null,
                )
            }
            // A null configuration also counts as unusable, so switching on with nothing cached
            // forces a refresh before the flush tries the fallback path.
            if (enabled && fallbackConfiguration?.isUsable() != true) {
                refreshFallbackConfiguration(force = true)
            }
            flushQueue()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops; every other failure only
            // sets the error text, and the finally block still clears the progress flag.
            throw error
        } catch (error: Exception) {
            _state.value = _state.value.copy(error = readableError(error))
        } finally {
            _state.value = _state.value.copy(changingDeliveryChannel = false)
        }
    }

    fun setTrackingEnabled(enabled: Boolean) {
        // While a finish is pending, requests to turn tracking on are ignored; turning it off is
        // still allowed, as finishTrip does.
        if (enabled && state.value.finishPending) return
        // The policy is reset only on a real change, so repeated calls with the same value keep
        // its accumulated state.
        if (storage.trackingEnabled != enabled) locationPolicy.reset()
        storage.trackingEnabled = enabled
        _state.value = _state.value.copy(trackingEnabled = enabled)
        recordSession("tracking_changed")
        // Disabling stops the tracking service, but enabling does not start it from here.
        if (!enabled) LocationTrackingService.stop(context)
    }

    /**
     * Only mirrors the flag in the UI state; nothing else in this class reads serviceRunning.
     */
    fun markServiceRunning(running: Boolean) {
        _state.value = _state.value.copy(serviceRunning = running)
    }

    /**
     * Returns false without any network call when busy, when events or a finish from the previous
     * trip are still waiting in the outbox, or when the code has no digits. On success it replaces
     * the local session, clears the outbox and fallback configuration, and turns tracking off. It
     * then runs a forced fallback refresh, a forced heartbeat and a shipment load.
     */
    suspend fun activate(
        code: String,
        deviceName: String,
    ): Boolean {
        if (state.value.busy) return false
        if (outbox.journal.events.isNotEmpty() || outbox.journal.finishRequested) {
            _state.value =
                _state.value.copy(
                    error = "Сначала дождитесь отправки данных предыдущего рейса",
                )
            return false
        }
        // Keeps only digits and at most six of them: "12-34 56 78" becomes "123456", and "abc"
        // becomes empty and is rejected below.
        val cleanCode = code.filter(Char::isDigit).take(6)
        if (cleanCode.isEmpty()) {
            _state.value =
                _state.value.copy(
                    lastMessage = null,
                    error = "Введите код поездки",
                )
            return false
        }

        _state.value = _state.value.copy(busy = true, error = null)

        try {
            val requestId =
                storage.activationRequestId(state.value.baseUrl, cleanCode)
            val response = api.activate(state.value.baseUrl, cleanCode, deviceName, requestId)
            val freshSession = DriverSession(
                driverId = response.driverId,
                tripId = response.tripId,
                orgId = response.orgId,
                number = response.number,
                tripTitle = response.tripTitle,
                trackingCode = response.trackingCode,
            )
            // The token is set in memory before the follow-up calls, because
            // refreshFallbackConfiguration, heartbeat and refreshShipments all return early
            // without it.
            token = response.token
            storage.saveSession(freshSession, response.token)
            recordSafely { archive.start(state.value.baseUrl, freshSession, response.token) }
            recordSession("activated")
            storage.clearActivationAttempt()
            // This clear drops nothing undelivered, because the guard above returned when the
            // outbox still held events or a finish.
            outbox.clear()
            fallbackConfiguration = null
            storage.fallbackConfiguration = null
            // A new trip always starts with tracking off; the driver must turn it on again.
            storage.trackingEnabled = false
            _state.value =
                _state.value.copy(
                    session = freshSession,
                    trackingEnabled = false,
                    busy = false,
                    lastMessage =
                        response.tripTitle?.let { "Поездка $it активирована" } ?: "Водитель ${response.number} активирован",
                    error = null,
                )
            refreshFallbackConfiguration(force = true)
            heartbeat(force = true)
            refreshShipments()
            return true
        } catch (error: Exception) {
            _state.value =
                _state.value.copy(
                    lastMessage = null,
                    error = readableError(error),
                    busy = false,
                )
            return false
        }
    }

    suspend fun sendStatus(
        status: DriverStatus,
        reason: String?,
    ) {
        // Ignored without an active session or once a finish is pending. The status is persisted
        // and shown before delivery, so the UI keeps it even if the flush only queues it.
        if (!state.value.isActivated || state.value.finishPending) return
        storage.lastStatus = status.wireValue
        _state.value = _state.value.copy(busy = true, status = status, error = null)
        enqueue(
            newEvent(
                type = "status",
                status = status.wireValue,
                reason = reason?.trim()?.takeIf(String::isNotEmpty),
            ),
        )
        // Вместе со статусом отправляется последняя известная позиция.
        locationPolicy.forceLatest("status").let { decision ->
            val sample = decision.sample
            if (decision.shouldSend && sample != null) {
                enqueue(
                    newEvent(
                        type = "location",
                        timestamp = Instant.ofEpochMilli(sample.timestampMs),
                        location = sample,
                        speedMps = decision.speedMps,
                        locationReason = decision.reason,
                    ),
                )
            }
        }
        // DELIVERED and EMPTY count as confirmed, QUEUED as saved on the phone, and RELAYED as
        // handed to the fallback channel awaiting server confirmation.
        val result = flushQueue()
        val message =
            if (result == SyncResult.DELIVERED || result == SyncResult.EMPTY) {
                "Статус: ${status.title}"
            } else if (result == SyncResult.QUEUED) {
                "Статус сохранён в очереди"
            } else if (result == SyncResult.RELAYED) {
                "Статус передан через Яндекс и ожидает подтверждения GALRITRO"
            } else {
                // Any other result keeps the message as it stands after the flush, which may be
                // the one clearLocalSession just set.
                _state.value.lastMessage
            }
        _state.value =
            _state.value.copy(
                busy = false,
                lastMessage = message,
            )
    }

    suspend fun refreshShipments() {
        // No token means no session, so there is nothing to load.
        val currentToken = token ?: return
        _state.value = _state.value.copy(loadingShipments = true)
        try {
            val response = api.shipments(state.value.baseUrl, currentToken)
            _state.value =
                _state.value.copy(
                    shipments = response.items,
                    loadingShipments = false,
                    error = null,
                )
        } catch (error: ApiException) {
            // An invalid-session answer ends the local session; other failures show an error and
            // leave the previous shipment list in place.
            if (error.isInvalidSession) {
                clearLocalSession("Доступ к поездке закрыт логистом")
            } else {
                _state.value =
                    _state.value.copy(
                        loadingShipments = false,
                        error = readableError(error),
                    )
            }
        } catch (error: Exception) {
            _state.value =
                _state.value.copy(
                    loadingShipments = false,
                    error = readableError(error),
                )
        }
    }

    /**
     * Returns the server's handoff response on success. It returns null with no token or after any
     * failure, showing an error or clearing the session as refreshShipments does.
     */
    suspend fun markShipmentReady(shipmentId: Int): ShipmentHandoffResponse? {
        val currentToken = token ?: return null
        _state.value = _state.value.copy(loadingShipments = true)
        try {
            val handoff = api.markShipmentReady(state.value.baseUrl, currentToken, shipmentId)
            // Reloads the list so the shipment's new state is visible; that call clears
            // loadingShipments on its own path, and this method sets it again below.
            refreshShipments()
            _state.value =
                _state.value.copy(
                    loadingShipments = false,
                    lastMessage = "PIN выдачи создан",
                    error = null,
                )
            return handoff
        } catch (error: ApiException) {
            if (error.isInvalidSession) {
                clearLocalSession("Доступ к поездке закрыт логистом")
            } else {
                _state.value =
                    _state.value.copy(
                        loadingShipments = false,
                        error = readableError(error),
                    )
            }
        } catch (error: Exception) {
            _state.value =
                _state.value.copy(
                    loadingShipments = false,
                    error = readableError(error),
                )
        }
        return null
    }

    suspend fun publishLocation(location: Location) {
        // Fixes are dropped entirely without a session, with tracking off, or once a finish is
        // pending.
        if (!state.value.isActivated ||
            !state.value.trackingEnabled ||
            state.value.finishPending
        ) {
            return
        }

        // Accuracy is shown as soon as a fix arrives, before the policy decides whether to send
        // it.
        _state.value = _state.value.copy(latestAccuracy = location.accuracy)
        val sample =
            AdaptiveLocationSample(
                latitude = location.latitude,
                longitude = location.longitude,
                timestampMs = location.time,
                accuracyM = location.accuracy.toDouble(),
                gpsSpeedMps = location.takeIf(Location::hasSpeed)?.speed?.toDouble(),
                courseDegrees = location.takeIf(Location::hasBearing)?.bearing?.toDouble(),
                altitudeM = location.takeIf(Location::hasAltitude)?.altitude,
            )
        val rawTimestamp = Instant.ofEpochMilli(location.time)
        // This event is built only for the archive and never enqueued; without a policy speed its
        // speed falls back to the GPS speed.
        val rawEvent =
            newEvent(
                type = "location",
                timestamp = rawTimestamp,
                location = sample,
            )
        // Сырая точка пишется в архив вместе со снимком сети.
        val rawObservation = buildJsonObject {
            // Encoding a DriverEvent yields a JSON object, so the cast holds. Its fields are
            // copied flat and the network snapshot is added beside them.
            val payload = json.encodeToJsonElement(DriverEvent.serializer(), rawEvent) as JsonObject
            payload.forEach { (key, value) -> put(key, value) }
            put("network", diagnostics.snapshot())
        }
        latestRawLocation = Instant.ofEpochMilli(location.time) to rawObservation
        // Every accepted fix is archived with its own fix time as the record time, whether or not
        // the policy sends it.
        recordSafely { archive.append("raw_location", rawObservation, rawEvent.ts) }

        // The policy runs after archiving, so rejected fixes still appear in the archive as
        // raw_location records.
        val decision = locationPolicy.evaluate(sample)
        if (!decision.shouldSend) return

        val eventTimestamp = Instant.ofEpochMilli(location.time)
        enqueue(
            newEvent(
                type = "location",
                timestamp = eventTimestamp,
                location = sample,
                speedMps = decision.speedMps,
                locationReason = decision.reason,
            ),
        )
        val result = flushQueue()
        // lastLocationAt records the time of sending, not the fix time, and changes only when the
        // flush confirmed or had nothing left.
        if (result == SyncResult.DELIVERED || result == SyncResult.EMPTY) {
            val now = Instant.now()
            storage.lastLocationAt = now
            storage.latestAccuracy = location.accuracy
            _state.value =
                _state.value.copy(
                    lastLocationAt = now,
                    lastMessage = "Гео отправлено",
                    error = null,
                )
        }
    }

    suspend fun heartbeat(force: Boolean = false) {
        // Does nothing without a session. Once a finish is pending it only flushes, which moves
        // the finish forward without adding heartbeats.
        if (!state.value.isActivated) return
        if (state.value.finishPending) {
            flushQueue()
            return
        }
        if (!force) {
            val last = lastHeartbeatAttempt
            val now = Instant.now()
            // Whole-second throttle: with the last attempt at second 100, a call at 159 (59 s) is
            // skipped and a call at 160 goes ahead.
            if (last != null && now.epochSecond - last.epochSecond < 60L) return
        }
        // The attempt time is stored before sending, so a failed heartbeat still blocks retries
        // for 60 s.
        lastHeartbeatAttempt = Instant.now()
        // The fallback configuration is refreshed first, under its own throttle, so this flush
        // uses the newest copy.
        refreshFallbackConfiguration()
        enqueue(newEvent(type = "heartbeat"))
        val result = flushQueue()
        if (result == SyncResult.DELIVERED || result == SyncResult.EMPTY) {
            _state.value =
                _state.value.copy(
                    lastHeartbeatAt = Instant.now(),
                    lastMessage = "Связь с сервером есть",
                    error = null,
                )
        }
    }

    /**
     * Under syncMutex it flushes the outbox, then probes and syncs archives, records the result
     * and updates the UI. Terminal results then clear the session. When background is true it
     * never calls scheduleSync itself.
     */
    suspend fun flushQueue(background: Boolean = false): SyncResult =
        syncMutex.withLock {
            val activeToken = token
            val activeSession = state.value.session
            // Without a session only saved archives are uploaded, and never in forceYandexOnly
            // mode. EMPTY is returned only when that upload succeeded and nothing is left pending;
            // otherwise QUEUED.
            if (activeToken == null || activeSession == null) {
                // Без активной сессии догружаются только сохранённые архивы.
                val pendingSynced =
                    !state.value.forceYandexOnly &&
                        archive.sync(api, null, null, state.value.baseUrl)
                return@withLock if (pendingSynced && !archive.hasPending()) SyncResult.EMPTY else SyncResult.QUEUED
            }
            // A finish cannot go out until the active archive is registered on the server, so a
            // failed registration returns QUEUED with a notice. In forceYandexOnly mode this step
            // is skipped.
            if (!state.value.forceYandexOnly &&
                outbox.journal.finishRequested &&
                !archive.activeRegistered() &&
                !archive.registerActive(api, activeSession, activeToken, state.value.baseUrl)
            ) {
                // Завершение ждёт регистрации активного архива на сервере.
                _state.value =
                    _state.value.copy(
                        notice =
                            "Архив сохранён. Для завершения нужно подтвердить его регистрацию на сервере.",
                    )
                if (!background) scheduleSync()
                return@withLock SyncResult.QUEUED
            }
            // Token and session are read again because the registration call above suspended; if
            // either is gone by now, the flush reports INVALID_SESSION.
            val currentToken = token ?: return@withLock SyncResult.INVALID_SESSION
            val currentSession = state.value.session ?: return@withLock SyncResult.INVALID_SESSION
            val serverBase = state.value.baseUrl
            val outcome =
                outbox.flush(
                    baseUrl = serverBase,
                    token = currentToken,
                    driver = currentSession,
                    configuration = fallbackConfiguration,
                    forceYandexOnly = state.value.forceYandexOnly,
                )
            val probeNow = Instant.now()
            // Probes at most once per 60 s, never in forceYandexOnly mode, and only while a
            // session is active and no finish is pending.
            if (!state.value.forceYandexOnly &&
                state.value.isActivated &&
                !state.value.finishPending &&
                !(lastProbeAt?.let { previous -> probeNow.epochSecond - previous.epochSecond < 60L } ?: false)
            ) {
                // The probe time is stored before probing, so a failed probe still blocks the next
                // one for 60 s.
                lastProbeAt = probeNow
                val diagnosticNetwork = diagnostics.snapshot()
                val targets = diagnostics.probe(state.value.baseUrl)
                // Зонд пишет в архив состояние сети и, если есть, свежую (до 120 с) координату.
                recordSafely {
                    archive.append(
                        type = "probe",
                        payload =
                            buildJsonObject {
                                put("network", diagnosticNetwork)
                                put("targets", targets)
                                latestRawLocation
                                    ?.takeIf { (timestamp, _) ->
                                        val ageSeconds = Duration.between(timestamp, probeNow).seconds
                                        // Only a fix aged 0 to 120 s is attached: one taken 90 s
                                        // before the probe is included, one taken 130 s before or
                                        // stamped in the future is not.
                                        ageSeconds in 0L..120L
                                    }?.let { (timestamp, location) ->
                                        put("lat", location.getValue("lat"))
                                        put("lon", location.getValue("lon"))
                                        location["accuracy"]?.let { put("accuracy", it) }
                                        put("location_ts", timestamp.toString())
                                    }
                            },
                        occurredAt = probeNow.toString(),
                    )
                }
            }
            // In forceYandexOnly mode archives are not uploaded, so archiveSynced stays false
            // there.
            val archiveSynced =
                !state.value.forceYandexOnly &&
                    archive.sync(api, state.value.session, token, state.value.baseUrl, 2)
            // Each flush is logged with its result, the confirmed and pending counts, and only the
            // class name of any error.
            recordSafely {
                archive.append(
                    type = "event",
                    payload =
                        buildJsonObject {
                            put("action", "delivery_result")
                            put("result", outcome.result.name)
                            put("confirmed_count", outcome.confirmed.size)
                            put("pending_count", outbox.journal.events.size)
                            outcome.error?.let { put("error_type", it.javaClass.simpleName) }
                        },
                )
            }

            // Only the last confirmed location sets lastLocationAt, and it stores the confirmation
            // time, not the fix time.
            val confirmedLocation = outcome.confirmed.lastOrNull { it.type == "location" }
            val nowInstant = Instant.now()
            // Время последней позиции обновляется только точкой, подтверждённой
            // событийным каналом.
            if (confirmedLocation != null) {
                storage.lastLocationAt = nowInstant
                storage.latestAccuracy = confirmedLocation.accuracy?.toFloat()
            }
            val previous = _state.value
            _state.value =
                previous.copy(
                    queuedEvents = outbox.journal.events.size,
                    relayedEvents = outbox.journal.relayedIds.size,
                    fallbackActive = outcome.fallbackActive,
                    finishPending = outbox.journal.finishRequested,
                    lastLocationAt = confirmedLocation?.let { nowInstant } ?: previous.lastLocationAt,
                    latestAccuracy = confirmedLocation?.accuracy?.toFloat() ?: previous.latestAccuracy,
                    lastHeartbeatAt =
                        if (outcome.confirmed.any { it.type == "heartbeat" }) {
                            nowInstant
                        } else {
                            previous.lastHeartbeatAt
                        },
                    lastSyncAt = if (outcome.confirmed.isNotEmpty()) nowInstant else previous.lastSyncAt,
                    error = outcome.error?.let(::readableError),
                    lastMessage =
                        when {
                            // Priority order: a finish in forceYandexOnly mode first, then any
                            // finish, then RELAYED, then DELIVERED; anything else keeps the
                            // earlier message.
                            outbox.journal.finishRequested && previous.forceYandexOnly ->
                                "Для подтверждения завершения выберите «Авто». Данные сохранены на телефоне."
                            outbox.journal.finishRequested ->
                                "Передача координат остановлена. Завершим рейс после подтверждения всех данных сервером."
                            outcome.result == SyncResult.RELAYED ->
                                "Принято Яндексом на обработку. Ожидаем подтверждение GALRITRO."
                            outcome.result == SyncResult.DELIVERED -> "Данные подтверждены GALRITRO"
                            else -> previous.lastMessage
                        },
                )

            // FINISHED, SESSION_ENDED and INVALID_SESSION all close the local session with their
            // own message. QUEUED and RELAYED request a retry unless this is a background call.
            when (outcome.result) {
                SyncResult.FINISHED -> {
                    clearLocalSession(
                        message =
                            "Поездка завершена. Архив хранится на телефоне до подтверждения сервером",
                    )
                }

                SyncResult.SESSION_ENDED -> {
                    clearLocalSession(
                        message = "Доступ к рейсу закрыт. Архив сохранён для догрузки",
                    )
                }

                SyncResult.INVALID_SESSION -> {
                    clearLocalSession(
                        message = "Доступ к поездке закрыт логистом",
                    )
                }

                SyncResult.QUEUED,
                SyncResult.RELAYED,
                -> if (!background) scheduleSync()

                else -> Unit
            }
            // Once the session is closed but archives are still waiting, QUEUED is returned so
            // callers keep retrying the upload.
            if (state.value.session == null && archive.hasPending()) {
                if (!background) scheduleSync()
                return@withLock SyncResult.QUEUED
            }
            // Events confirmed but archive not yet uploaded are reported as QUEUED. So DELIVERED
            // is returned, outside forceYandexOnly mode, only after the archive upload also
            // succeeded.
            if (!archiveSynced && !state.value.forceYandexOnly && setOf(SyncResult.DELIVERED, SyncResult.EMPTY).contains(outcome.result)) {
                // События подтверждены, но архив ещё не догружен: синхронизация повторится.
                if (!background) scheduleSync()
                return@withLock SyncResult.QUEUED
            }
            outcome.result
        }

    suspend fun finishTrip() {
        val currentToken = token
        // Without a token there is nothing to deliver, so only the local state is reset.
        if (currentToken == null) {
            clearLocalSession(message = "Вы вышли из приложения")
            return
        }
        // The finish is recorded in the outbox and the archive sealed before any network call, so
        // the finish holds even if the flush below fails.
        outbox.requestFinish()
        recordSession("finish_requested")
        recordSafely { archive.seal() }
        _state.value =
            _state.value.copy(
                busy = true,
                finishPending = true,
                error = null,
            )
        // Tracking is turned off after finishPending is set; setTrackingEnabled still allows
        // turning it off and stops the location service.
        setTrackingEnabled(false)
        try {
            flushQueue()
        } finally {
            // Даже если доставка упала, индикатор занятости снимается.
            _state.value = _state.value.copy(busy = false)
        }
    }

    fun clearMessage() {
        _state.value = _state.value.copy(lastMessage = null, error = null)
    }

    /**
     * The archive record is written first, then the event goes into the outbox, then a background
     * sync is requested. Repeated requests are harmless because KEEP ignores them while one is
     * pending.
     */
    private suspend fun enqueue(event: DriverEvent) {
        recordSafely {
            archive.append(
                type = "event",
                payload =
                    buildJsonObject {
                        put("event", json.encodeToJsonElement(DriverEvent.serializer(), event))
                        put("network", diagnostics.snapshot())
                    },
                occurredAt = event.ts,
            )
        }
        outbox.enqueue(event)
        _state.value = _state.value.copy(queuedEvents = outbox.journal.events.size)
        scheduleSync()
    }

    private suspend fun refreshFallbackConfiguration(force: Boolean = false) {
        // Without a token there is no session to fetch a configuration for.
        val currentToken = token ?: return
        val now = Instant.now()
        val minimumIntervalSeconds = if (lastFallbackRefreshSucceeded) 6L * 60L * 60L else 5L * 60L
        if (!force) {
            val last = lastFallbackRefreshAttempt
            // Example: after a success at second T, an unforced call before T + 21600 returns;
            // after a failure, one before T + 300 returns.
            if (last != null && now.epochSecond - last.epochSecond < minimumIntervalSeconds) return
        }
        lastFallbackRefreshAttempt = now
        // Reset before the request, so a failed or cancelled fetch leaves the short 5-minute retry
        // interval.
        lastFallbackRefreshSucceeded = false
        try {
            val configuration = api.fallbackConfiguration(state.value.baseUrl, currentToken)
            fallbackConfiguration = configuration
            storage.fallbackConfiguration = configuration
            lastFallbackRefreshSucceeded = true
            // A fetched but unusable configuration is still cached, while its disclosure is
            // hidden.
            _state.value =
                _state.value.copy(
                    disclosure = configuration.takeIf(MobileFallbackConfiguration::isUsable)?.disclosure,
                )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Прежняя конфигурация остаётся в силе.
        }
    }

    /**
     * Builds one event from the current UI state: a random UUID id and an ISO-8601 time from
     * Instant.toString. Battery and network are read when the event is created.
     */
    private fun newEvent(
        type: String,
        timestamp: Instant = Instant.now(),
        location: AdaptiveLocationSample? = null,
        speedMps: Double? = null,
        locationReason: String? = null,
        status: String? = null,
        reason: String? = null,
    ): DriverEvent {
        val snapshot = state.value
        val (battery, batteryState) = batterySnapshot()

        return DriverEvent(
            id = UUID.randomUUID().toString(),
            type = type,
            ts = timestamp.toString(),
            lat = location?.latitude,
            lon = location?.longitude,
            status = status,
            reason = reason,
            appState = snapshot.appState,
            trackingEnabled = snapshot.trackingEnabled,
            battery = battery,
            batteryState = batteryState,
            network = networkType(),
            accuracy = location?.accuracyM,
            speed = speedMps ?: location?.gpsSpeedMps,
            course = location?.courseDegrees,
            altitude = location?.altitudeM,
            locationReason = locationReason,
            appVersion = "1.6.1",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            queuedEvents = snapshot.queuedEvents + 1,
        )
    }

    private fun batterySnapshot(): Pair<Double?, String> {
        // Registering a null receiver for the battery broadcast only returns its last sticky
        // Intent and registers nothing; without one the level is null and the state unknown.
        val intent =
            context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ) ?: return null to "unknown"
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Example: level 45 and scale 100 give 0.45; a missing level or a zero scale gives null.
        val fraction = if (level >= 0 && scale > 0) level.toDouble() / scale else null
        val state =
            when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                // Both discharging and not charging are reported as unplugged.
                BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING,
                ->
                    "unplugged"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                else -> "unknown"
            }
        return fraction to state
    }

    private fun networkType(): String? {
        // Returns null when the connectivity service is missing, and offline when there is no
        // active network or it has no capabilities.
        val manager = ContextCompat.getSystemService(context, ConnectivityManager::class.java) ?: return null
        val network = manager.activeNetwork ?: return "offline"
        val capabilities =
            manager.getNetworkCapabilities(network)
                ?: return "offline"
        // The first match in this order wins, so a network reporting both Wi-Fi and VPN is
        // reported as wifi.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                "ethernet"
            else -> "other"
        }
    }

    private fun scheduleSync() {
        // The job runs only once a network connection exists; KEEP leaves an already pending job
        // in place instead of replacing it.
        val request =
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            SYNC_WORK,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Always stops tracking, resets the policy, logs the closing and detaches the archive. The
     * session itself is cleared only when no event remains unconfirmed.
     */
    private suspend fun clearLocalSession(message: String) {
        LocationTrackingService.stop(context)
        locationPolicy.reset()
        recordSession("session_closed")
        recordSafely { archive.detach() }
        // With events still waiting, token and session stay, so a later flush can still deliver
        // them; only tracking is turned off and the count is shown.
        if (outbox.journal.events.isNotEmpty()) {
            // Пока есть неподтверждённые события, сессия не очищается.
            storage.trackingEnabled = false
            _state.value =
                _state.value.copy(
                    trackingEnabled = false,
                    busy = false,
                    loadingShipments = false,
                    error =
                        "$message. Не подтверждено событий: ${outbox.journal.events.size}. Данные сохранены на телефоне.",
                )
            return
        }

        token = null
        outbox.clear()
        storage.clearSession()
        fallbackConfiguration = null

        val previousBaseUrl = state.value.baseUrl
        val forceYandexOnly = storage.forceYandexOnly
        // The UI state is replaced rather than copied: only baseUrl, appState, forceYandexOnly and
        // the message are kept, and every other field takes its DriverUiState default.
        _state.value =
            DriverUiState(
                baseUrl = previousBaseUrl,
                appState = state.value.appState,
                forceYandexOnly = forceYandexOnly,
                lastMessage = message,
            )
    }

    /**
     * Any Exception from an archive write is turned into a notice so delivery goes on; the block
     * is not suspending, so it runs in the caller's thread.
     */
    private fun recordSafely(block: () -> Unit) {
        try {
            block()
        } catch (error: Exception) {
            // Сбой записи архива не прерывает доставку, пользователь получает уведомление.
            _state.value =
                _state.value.copy(
                    notice =
                        "Не удалось записать архив рейса. Не удаляйте приложение; сообщите логисту.",
                )
        }
    }

    /** Writes a tracking service lifecycle step to the trip archive. */
    fun recordServiceEvent(action: String, detail: String? = null, details: JsonObject? = null) {
        // detail and details are added only when non-null, and the current tracking flag is
        // attached to each record.
        recordSafely {
            val payload =
                buildJsonObject {
                    put("action", action)
                    detail?.let { put("detail", it) }
                    details?.let { put("details", it) }
                    put("tracking_enabled", state.value.trackingEnabled)
                }
            archive.append(type = "service", payload = payload)
        }
    }

    /**
     * Called at start, on app state change, on tracking change, on activation, on finish request
     * and on session close; each record carries the app state, the tracking flag and a network
     * snapshot.
     */
    private fun recordSession(action: String) {
        recordSafely {
            val payload =
                buildJsonObject {
                    put("action", action)
                    put("app_state", state.value.appState)
                    put("tracking_enabled", state.value.trackingEnabled)
                    put("network", diagnostics.snapshot())
                }
            archive.append(type = "session", payload = payload)
        }
    }

    /**
     * Server errors show their message or the status code; IllegalArgumentException shows its
     * message or a hint to check the server address; every other failure shows a generic
     * no-connection text saying data stays queued.
     */
    private fun readableError(error: Exception): String =
        when (error) {
            is ApiException -> error.message ?: "Ошибка сервера ${error.status}"
            is IllegalArgumentException -> error.message ?: "Проверьте адрес сервера"
            else -> "Нет связи с сервером. Данные останутся в очереди"
        }

    private fun update(transform: (DriverUiState) -> DriverUiState) {
        _state.value = transform(_state.value)
    }
}
