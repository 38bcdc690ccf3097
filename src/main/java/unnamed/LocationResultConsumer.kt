/*
 * Callback for a one-shot location request: it drops its CancellationSignal from the service's
 * set, logs a current_location_empty event with reason when the location is null, and otherwise
 * forwards the fix to onLocationChanged.
 */
package unnamed

import android.location.Location
import android.os.CancellationSignal
import java.util.function.Consumer
import ru.galritro.driver.location.LocationTrackingService

class LocationResultConsumer(
    val service: LocationTrackingService,
    val cancellationSignal: CancellationSignal,
    val reason: String,
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        service.cancellationSignals.remove(cancellationSignal)
        if (location == null) {
            service.repository.recordServiceEvent("current_location_empty", reason)
        }
        location?.let { service.onLocationChanged(it) }
    }
}
