/*
 * Coroutine body with two jobs chosen by mode. Mode 0 checks a LocationTrackingService for a stale
 * fix and, when needed, logs a recovery event, drops its LocationManager updates and subscribes to
 * providers again. Mode 1 creates a TextClassifier session for a ClassifierSessionHolder's
 * context, stores it on the holder and returns it as the result. create casts subject to the type
 * each mode needs, so a wrong subject fails there.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import java.util.LinkedHashMap
import ru.galritro.driver.location.LocationTrackingService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class LocationRecoveryTask(
    val subject: Any,
    completion: Continuation<*>?,
    val mode: Int,
) : ContinuationBase(2, completion), SuspendFunction2<Any?, Any?, Any?> {
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> LocationRecoveryTask(subject as LocationTrackingService, completion, 0)
            else -> LocationRecoveryTask(subject as ClassifierSessionHolder, completion, 1)
        }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        if (mode == 0) {
            (create(scope as CoroutineScope, completion as Continuation<*>) as LocationRecoveryTask).invokeSuspend(Unit)
            Unit
        } else {
            (create(scope as CoroutineScope, completion as Continuation<*>) as LocationRecoveryTask).invokeSuspend(Unit)
        }

    override fun invokeSuspend(result: Any?): Any? {
        when (mode) {
            0 -> {
                ResultKt.throwOnFailure(result)
                val service = subject as LocationTrackingService
                val now = SystemClock.elapsedRealtime()
                // Recovery needs at least 180000 ms since the last accurate fix, at least 300000
                // ms since lastFixMillis, tracking enabled and location permission. With now
                // 400000, lastAccurateFixElapsed 150000 and lastFixMillis 90000, both gaps pass
                // (250000 and 310000).
                val needsRecovery = if (now - service.lastAccurateFixElapsed >= 180000L) {
                    if (now - service.lastFixMillis >= 300000L) {
                        service.repository.state.value.trackingEnabled && service.hasLocationPermission()
                    } else {
                        false
                    }
                } else {
                    false
                }
                if (needsRecovery) {
                    // Moving lastFixMillis to now makes the 300000 ms check fail on later runs
                    // until that much time has passed again.
                    service.lastFixMillis = now
                    val repository = service.repository
                    val details = LinkedHashMap<String, CheckpointEntry>()
                    details["fresh_fix_age_ms"] = CheckpointValues.of(now - service.lastAccurateFixElapsed)
                    repository.recordServiceEvent(
                        "location_recovery_requested",
                        checkpoint = TrackingCheckpoint(details),
                    )
                    // runCatching swallows any exception from removeUpdates, so
                    // subscribeToProviders still runs.
                    runCatching {
                        service.locationManager?.removeUpdates(service)
                    }
                    service.subscribeToProviders()
                }
                return Unit
            }

            else -> {
                ResultKt.throwOnFailure(result)
                val holder = subject as ClassifierSessionHolder
                val context: Context = holder.context
                val kind = holder.kind
                val classifierManager = context.getSystemService(TextClassificationManager::class.java)
                // Kind ordinal 0 maps to edittext and 1 to textview; the hint goes into the
                // classification context builder.
                val hint = when (kind.ordinal) {
                    0 -> "edittext"
                    1 -> "textview"
                    else -> {
                        IllegalStateHelper.unreachable()
                        return null
                    }
                }
                TextClassificationCompat.prepare()
                val classifier: TextClassifier = classifierManager.createTextClassificationSession(
                    TextClassificationCompat.contextBuilder(context.packageName, hint).build(),
                )
                // The session is stored on the holder and also returned as the coroutine's result.
                holder.session = classifier
                return classifier
            }
        }
    }
}
