/*
 * Coroutine body with two behaviours chosen by the constructor used. Mode 0 hands a DelayedTask
 * built from delayMillis to a TaskScheduler and waits for scheduling to finish. Mode 1 waits out
 * delayMillis itself, then resumes the ScopeHolder's stored continuation with a DelayedValue
 * failure. The state field records the suspension point, so each resume through invokeSuspend
 * continues where the last call returned COROUTINE_SUSPENDED. create rebuilds a fresh instance
 * from the same arguments and invoke runs that copy, so one instance can be started many times.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class DelayedLocationTask : ContinuationBase, SuspendFunction2<Any?, Any?, Any?> {
    var state = 0
    val mode: Int
    val delayMillis: Long
    val target: Any

    /**
     * Mode 1 constructor; target must be a ScopeHolder, because create and invokeSuspend cast it
     * back according to mode.
     */
    constructor(delayMillis: Long, holder: ScopeHolder, completion: Continuation<*>?) : super(2, completion) {
        mode = 1
        this.delayMillis = delayMillis
        target = holder
    }

    constructor(scheduler: TaskScheduler, delayMillis: Long, completion: Continuation<*>?) : super(2, completion) {
        mode = 0
        target = scheduler
        this.delayMillis = delayMillis
    }

    /**
     * The value argument is dropped; the copy takes only mode, target and delayMillis.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> DelayedLocationTask(target as TaskScheduler, delayMillis, completion)
            else -> DelayedLocationTask(delayMillis, target as ScopeHolder, completion)
        }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope as CoroutineScope, completion as Continuation<*>) as DelayedLocationTask).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        when (mode) {
            0 -> {
                when (state) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val scheduler = target as TaskScheduler
                        val task = DelayedTask(delayMillis)
                        val spec = ScheduleDefaults.defaultSpec
                        // Set before the call so that a later resume lands in branch 1, which only
                        // rethrows a failure and returns Unit.
                        state = 1
                        if (TaskScheduler.schedule(scheduler, task, spec, null, this, 12) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultKt.throwOnFailure(result)
                    else -> {
                        IllegalStateHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }

            else -> {
                when (state) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        state = 1
                        // The wait is split in two: for delayMillis 100 this waits 92 ms, then
                        // state 2 waits the remaining 8 ms.
                        if (DelaySupport.delay(delayMillis - 8L, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultKt.throwOnFailure(result)
                    // Resumed after the 8 ms wait; this does the same completion as the
                    // fall-through path below.
                    2 -> {
                        ResultKt.throwOnFailure(result)
                        (target as ScopeHolder).continuation?.resumeWith(
                            kotlin.Result.failure(DelayedValue(delayMillis)),
                        )
                        return Unit
                    }

                    else -> {
                        IllegalStateHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                state = 2
                if (DelaySupport.delay(8L, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                (target as ScopeHolder).continuation?.resumeWith(
                    kotlin.Result.failure(DelayedValue(delayMillis)),
                )
                return Unit
            }
        }
    }
}
