/*
 * A WorkManager worker whose doWork records a "work" entry through WorkerLogger with the
 * application context and reports success right away without suspending.
 */
package ru.galritro.driver.location;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import kotlin.coroutines.Continuation;
import unnamed.WorkerLogger;

public final class TrackingWatchdogWorker extends CoroutineWorker {
    public TrackingWatchdogWorker(final Context context, final WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Object doWork(final Continuation<? super Result> continuation) {
        WorkerLogger.record(getApplicationContext(), "work");
        return Result.success();
    }
}
