/*
 * Hosts the Compose UI, which shows the activation screen until the repository state reports
 * activation and the driver dashboard after that. DriverApp links dashboard actions to repository
 * calls and to LocationTrackingService. It also handles the runtime location and notification
 * permission requests. A permissionRevision counter is bumped after permission results and on each
 * resume, and that forces locationAccessState to read the grants and the system location switch
 * again. The activity also reports active or background state to the repository, alongside the
 * process observer in the application class.
 */
package ru.galritro.driver

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.galritro.driver.data.DriverRepository
import ru.galritro.driver.location.LocationTrackingService
import ru.galritro.driver.ui.ActivationScreen
import ru.galritro.driver.ui.DriverDashboardScreen
import ru.galritro.driver.ui.LocationAccessState
import ru.galritro.driver.ui.theme.GalritroTheme

class MainActivity : ComponentActivity() {
    /**
     * Lazy, because it must read the repository only after Application.onCreate has assigned it;
     * the cast requires the manifest to use GalritroApplication.
     */
    private val repository: DriverRepository by lazy { (application as GalritroApplication).repository }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            GalritroTheme {
                DriverApp(repository)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        repository.updateAppState("active")
    }

    override fun onPause() {
        // The state is reported before super.onPause so the update is made while the activity is
        // still considered resumed.
        repository.updateAppState("background")
        super.onPause()
    }
}

/** Корневой экран: активация или дашборд водителя. */
@Composable
fun DriverApp(repository: DriverRepository) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val state by repository.state.collectAsStateWithLifecycle()
    // Its value means nothing; it only acts as a remember key, so each increment makes
    // locationAccess be recomputed.
    var permissionRevision by remember { mutableIntStateOf(0) }
    // Saveable, so a start request made before the system permission dialog still counts if the
    // activity is recreated while the dialog is open.
    var pendingStartTracking by rememberSaveable { mutableStateOf(false) }

    val requestPostNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { permissionRevision += 1 }
    val requestLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        permissionRevision += 1
        // Either precise or approximate location counts as foreground access; a key missing from
        // grants gives null, which is treated as not granted.
        val foregroundGranted = grants[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            grants[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Tracking starts here only when the request came from the toggle; a denial starts
        // nothing.
        if (foregroundGranted && pendingStartTracking) {
            repository.setTrackingEnabled(true)
            LocationTrackingService.start(context)
            pendingStartTracking = false
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPostNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Returning from system settings triggers ON_RESUME, so grants changed there are seen; the
    // observer is removed when the effect leaves composition or the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) permissionRevision += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Permission and LocationManager lookups run only when the revision or serviceRunning changes,
    // not on every recomposition.
    val locationAccess = remember(permissionRevision, state.serviceRunning) {
        locationAccessState(context)
    }
    // Restarts whenever any key changes; for example, at launch with tracking already enabled and
    // permission held, the service starts without a tap.
    LaunchedEffect(state.trackingEnabled, state.isActivated, locationAccess.foregroundGranted) {
        if (state.trackingEnabled && state.isActivated && locationAccess.foregroundGranted) {
            LocationTrackingService.start(context)
        }
    }

    if (state.isActivated) {
        DriverDashboardScreen(
            state = state,
            locationAccess = locationAccess,
            onToggleTracking = {
                if (state.trackingEnabled) {
                    repository.setTrackingEnabled(false)
                } else if (!locationAccess.foregroundGranted) {
                    // The flag must be set before the launch so the result callback knows to start
                    // tracking once permission is granted.
                    pendingStartTracking = true
                    requestLocation.launch(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                } else {
                    repository.setTrackingEnabled(true)
                    LocationTrackingService.start(context)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            context,
                            android.Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPostNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            },
            onOpenSettings = {
                val intent = if (!locationAccess.locationEnabled) {
                    Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                } else {
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                }
                context.startActivity(intent)
            },
            onRetryQueue = {
                if (state.trackingEnabled && locationAccess.foregroundGranted) {
                    LocationTrackingService.start(context)
                }
                repository.flushQueue()
            },
            onChooseYandex = repository::selectYandexOnly,
            onSendStatus = repository::sendStatus,
            onRefreshShipments = repository::refreshShipments,
            onReady = repository::markShipmentReady,
            onFinish = repository::finishTrip,
            onDismissMessage = repository::clearMessage,
        )
    } else {
        ActivationScreen(
            state = state,
            onBaseUrlChange = repository::updateBaseUrl,
            onActivate = { code -> repository.activate(code, Build.MODEL) },
            onDismissMessage = repository::clearMessage,
        )
    }
}

/**
 * Each call reads the current permission grants and the location switch; nothing is cached here.
 */
private fun locationAccessState(context: Context): LocationAccessState {
    val fine = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val foreground = fine || ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    // Before API 29 there is no separate background permission, so background access counts as
    // granted.
    val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    val manager = ContextCompat.getSystemService(context, LocationManager::class.java)
    // A missing LocationManager counts as disabled; before API 28 location counts as enabled if
    // either the GPS or the network provider is on.
    val enabled = when {
        manager == null -> false
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> manager.isLocationEnabled
        else -> manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    return LocationAccessState(foreground, background, enabled)
}
