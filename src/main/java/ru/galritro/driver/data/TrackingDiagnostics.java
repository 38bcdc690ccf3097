/*
 * Collects diagnostics for location tracking. It keeps one checkpoint per scope in private
 * SharedPreferences and restores it on attach when the stored archive_id matches the new scope.
 * From that restored checkpoint it builds a one-time recovery report that adds the process exits
 * recorded since then. snapshot builds a record of run identity, clocks, device, permissions,
 * location, power, boot count and free storage. attach must run before checkpoint, which does
 * nothing without a scope. recovery keeps returning a report until recoveryRecorded clears the
 * pending flag. The synchronized methods share scope, previousCheckpoint and recoveryPending.
 */
package ru.galritro.driver.data;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import unnamed.CheckpointCodec;
import unnamed.CheckpointParser;
import unnamed.CheckpointValue;
import unnamed.CheckpointValues;
import unnamed.ContextPermissions;
import unnamed.EmptyItemList;
import unnamed.ExitInfoReader;
import unnamed.FailureResult;
import unnamed.ListValue;
import unnamed.LiteralValue;
import unnamed.LocationHelper;
import unnamed.MapHelper;
import unnamed.NotificationManagerWrapper;
import unnamed.ObjectsHelper;
import unnamed.TextHelper;
import unnamed.TrackingCheckpoint;
import unnamed.ValueException;
import unnamed.ValueMapBuilder;

public final class TrackingDiagnostics {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Shared with callers through getTimeline. It is cleared on every scope change, and snapshot
     * serialises it against the same elapsed-realtime reading it records.
     */
    private final TrackingDiagnosticState timeline = new TrackingDiagnosticState();
    /**
     * Random for each instance, so every snapshot from this instance carries the same run_id, and
     * a restored checkpoint written by another instance carries a different one.
     */
    private final String runId = UUID.randomUUID().toString();
    private TrackingCheckpoint previousCheckpoint;
    /**
     * Set only when attach restored a checkpoint and cleared by recoveryRecorded. While it is
     * false, recovery returns null even if previousCheckpoint is set.
     */
    private boolean recoveryPending;
    private String scope;

    public TrackingDiagnostics(final Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("tracking-diagnostics", Context.MODE_PRIVATE);
    }

    public synchronized void attach(final String newScope) {
        // Re-attaching the current scope returns before anything is reset, so the timeline and any
        // pending recovery survive repeated calls.
        if (ObjectsHelper.areEqual(scope, newScope)) return;
        scope = newScope;
        // Any real change of scope, including to null, discards the observations gathered under
        // the old scope.
        timeline.reset();
        TrackingCheckpoint restored = null;
        // checkpoint stores the scope as archive_id, so a checkpoint written under another scope
        // is never restored here.
        if (newScope != null && ObjectsHelper.areEqual(prefs.getString("archive_id", null), newScope)) {
            Object decoded;
            try {
                // A missing key decodes as "{}", and the null check passes an empty string instead
                // of null to the decoder.
                final String stored = prefs.getString("checkpoint", "{}");
                decoded = CheckpointValues.asCheckpoint((CheckpointValue) CheckpointCodec.DEFAULT.decode(
                        CheckpointParser.INSTANCE, stored == null ? "" : stored));
            } catch (final Throwable e) {
                // Any Throwable from decoding or from the checkpoint conversion becomes a
                // FailureResult, so a corrupt stored value cannot make attach throw.
                decoded = new FailureResult(e);
            }
            // A checkpoint that cannot be decoded is treated as absent
            restored = decoded instanceof FailureResult ? null : (TrackingCheckpoint) decoded;
        }
        // Both fields are overwritten on every scope change, so a checkpoint restored for an
        // earlier scope cannot appear in recovery for the new one.
        previousCheckpoint = restored;
        recoveryPending = restored != null;
    }

    public synchronized void checkpoint(final TrackingCheckpoint checkpoint) {
        final String archiveId = scope;
        // Before attach, or after attach(null), checkpoints are dropped rather than stored without
        // an owner.
        if (archiveId == null) return;
        // commit blocks until the values are written, so the checkpoint is persisted before this
        // method returns, and both keys change together in one edit.
        prefs.edit()
                .putString("archive_id", archiveId)
                .putString("checkpoint", checkpoint.toString())
                .commit();
    }

    /**
     * Returned without locking, and callers get the same instance that attach resets.
     */
    public TrackingDiagnosticState getTimeline() { return timeline; }

    public synchronized TrackingCheckpoint recovery() {
        if (previousCheckpoint == null || !recoveryPending) {
            return null;
        }
        final Map<String, CheckpointValue> root = new LinkedHashMap<>();
        root.put("previous_checkpoint", previousCheckpoint);
        // Stored before the version check so the report shows whether exit history could be read
        // at all, since ApplicationExitInfo exists only from Android 11 (R).
        root.put("exit_history_supported", new LiteralValue(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R, false, null));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Exits recorded before the checkpoint are skipped
                final long recordedAt = Optional.ofNullable((CheckpointValue) previousCheckpoint.get("recorded_at_ms"))
                        .map(CheckpointValues::asPrimitive)
                        .map(value -> { try { return CheckpointValues.asLong(value); } catch (final ValueException e) { return null; } })
                        .orElse(Long.MAX_VALUE);
                final ActivityManager activityManager = context.getSystemService(ActivityManager.class);
                final Iterable<?> found = activityManager == null
                        ? null : ExitInfoReader.read(activityManager, context.getPackageName());
                // A missing ActivityManager or a null result from ExitInfoReader both give an
                // empty exit list instead of an error.
                final Iterable<?> exits = found == null ? EmptyItemList.INSTANCE : found;
                final List<TrackingCheckpoint> history = new ArrayList<>();
                for (final Object item : exits) {
                    final ApplicationExitInfo exit = (ApplicationExitInfo) item;
                    // For example, with recorded_at_ms 1000, an exit stamped 999 is skipped and
                    // one stamped 1000 is kept.
                    if (exit.getTimestamp() < recordedAt) continue;
                    final Map<String, CheckpointValue> value = new LinkedHashMap<>();
                    value.put("ts", CheckpointValues.string(Instant.ofEpochMilli(exit.getTimestamp()).toString()));
                    // The raw code is kept next to the name, so reasons that fall into
                    // other_or_unknown can still be told apart.
                    value.put("reason_code", CheckpointValues.number(exit.getReason()));
                    value.put("reason", CheckpointValues.string(switch (exit.getReason()) {
                        case ApplicationExitInfo.REASON_ANR -> "anr";
                        case ApplicationExitInfo.REASON_CRASH -> "crash";
                        case ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash";
                        case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage";
                        case ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self";
                        case ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory";
                        case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change";
                        case ApplicationExitInfo.REASON_SIGNALED -> "signal";
                        case ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested";
                        case ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped";
                        default -> "other_or_unknown";
                    }));
                    value.put("status", CheckpointValues.number(exit.getStatus()));
                    value.put("importance", CheckpointValues.number(exit.getImportance()));
                    history.add(new TrackingCheckpoint(value));
                }
                root.put("process_exits", new ListValue(history));
            } catch (final Exception e) {
                root.put("exit_history_error", CheckpointValues.string(e.getClass().getSimpleName()));
            }
        }
        return new TrackingCheckpoint(root);
    }

    /**
     * After this call, recovery returns null until a later attach to a different scope restores a
     * checkpoint again.
     */
    public synchronized void recoveryRecorded() { recoveryPending = false; }

    /**
     * Not synchronized. Apart from context, it reads only runId and the shared timeline.
     */
    public TrackingCheckpoint snapshot() {
        final ValueMapBuilder builder = new ValueMapBuilder(1);
        // Read once, so elapsed_realtime_ms and the observations snapshot share one reference
        // time.
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        builder.put(CheckpointValues.number(1), "schema");
        builder.put(CheckpointValues.string(runId), "run_id");
        builder.put(CheckpointValues.number(System.currentTimeMillis()), "recorded_at_ms");
        builder.put(CheckpointValues.number(elapsedRealtime), "elapsed_realtime_ms");
        builder.put(CheckpointValues.number(SystemClock.uptimeMillis()), "uptime_ms");
        builder.put(CheckpointValues.string("1.6.3"), "app_version");
        builder.put(CheckpointValues.number(13), "version_code");
        // trim drops the stray space that joining leaves when the manufacturer or the model is
        // empty.
        builder.put(CheckpointValues.string(TextHelper.trim(Build.MANUFACTURER + " " + Build.MODEL).toString()), "device_model");
        builder.put(CheckpointValues.number(Build.VERSION.SDK_INT), "sdk");
        builder.put(timeline.snapshot(elapsedRealtime), "observations");
        final ValueMapBuilder permissions = new ValueMapBuilder(1);
        MapHelper.putBoolean(permissions, "fine_location", granted("android.permission.ACCESS_FINE_LOCATION"));
        MapHelper.putBoolean(permissions, "coarse_location", granted("android.permission.ACCESS_COARSE_LOCATION"));
        // Below Android 10 (Q) there is no separate background-location permission, so the entry
        // is recorded as true.
        MapHelper.putBoolean(permissions, "background_location", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || granted("android.permission.ACCESS_BACKGROUND_LOCATION"));
        MapHelper.putBoolean(permissions, "notifications", new NotificationManagerWrapper(context).manager.areNotificationsEnabled());
        builder.put(permissions.build(), "permissions");
        final ValueMapBuilder location = new ValueMapBuilder(1);
        final LocationManager locationManager = context.getSystemService(LocationManager.class);
        try {
            if (locationManager != null) {
                // From Android 9 (P) this reads the system location switch. Before that, location
                // counts as enabled if the network or the GPS provider is on.
                MapHelper.putBoolean(location, "enabled", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? LocationHelper.isLocationEnabled(locationManager)
                        : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            }
            // Adds gps_enabled and network_enabled, using the provider names as key prefixes.
            for (final String provider : (List<String>) ObjectsHelper.listOf(new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})) {
                if (locationManager != null) MapHelper.putBoolean(location, provider + "_enabled", locationManager.isProviderEnabled(provider));
            }
        } catch (final Exception e) { location.put(CheckpointValues.string(e.getClass().getSimpleName()), "state_error"); }
        builder.put(location.build(), "location");
        final ValueMapBuilder power = new ValueMapBuilder(1);
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        if (powerManager != null) {
            MapHelper.putBoolean(power, "battery_unrestricted", powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
            MapHelper.putBoolean(power, "power_save", powerManager.isPowerSaveMode());
            MapHelper.putBoolean(power, "device_idle", powerManager.isDeviceIdleMode());
            MapHelper.putBoolean(power, "interactive", powerManager.isInteractive());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (activityManager != null) MapHelper.putBoolean(power, "background_restricted", activityManager.isBackgroundRestricted());
        }
        // Read from a separate preferences file. It is false when the flag was never written.
        MapHelper.putBoolean(power, "vendor_autostart_confirmed", context
                .getSharedPreferences("galritro-background-work", Context.MODE_PRIVATE)
                .getBoolean("autostart-confirmed", false));
        // With a null receiver nothing is registered; the call returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        final Intent batteryIntent = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        if (batteryIntent != null) {
            final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Recorded as a fraction: level 45 on scale 100 gives 0.45. If either extra is missing
            // (-1) or the scale is 0, the key is left out.
            if (level >= 0 && scale > 0) power.put(CheckpointValues.number(level / (double) scale), "battery_level");
            // Written even when the extra is missing, in which case the value is -1.
            power.put(CheckpointValues.number(batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)), "charging_status");
        }
        builder.put(power.build(), "power");
        Object bootCountResult;
        try {
            // getInt throws when the setting does not exist, and the failure leaves boot_count out
            // of the record.
            bootCountResult = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (final Throwable e) {
            bootCountResult = new FailureResult(e);
        }
        final Integer bootCount = bootCountResult instanceof FailureResult ? null : (Integer) bootCountResult;
        if (bootCount != null) {
            builder.put(CheckpointValues.number(bootCount.intValue()), "boot_count");
        }
        // Usable bytes on the volume that holds the app's files directory.
        builder.put(CheckpointValues.number(context.getFilesDir().getUsableSpace()), "storage_free_bytes");
        return builder.build();
    }

    private boolean granted(final String permission) {
        return ContextPermissions.checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
