/*
 * Coroutine body over a CoroutineWorker with two modes set by the constructor. In mode 1 it makes
 * one suspending call, worker.c, and hands that call's value back as the coroutine's result,
 * whether the value arrives directly or through a later resume in state 1. create copies worker
 * and mode into a fresh instance that invoke starts.
 */
package unnamed

import androidx.work.CoroutineWorker
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CoroutineWorkerTask(val worker: CoroutineWorker, completion: Continuation<*>?, val mode: Int) :
  ContinuationBase(2, completion), SuspendFunction2<Any?, Any?, Any?> {
  var state = 0

  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
    when (mode) {
      0 -> CoroutineWorkerTask(worker, completion, 0)
      else -> CoroutineWorkerTask(worker, completion, 1)
    }

  /**
   * Mode 0 discards what invokeSuspend returns and yields Unit; mode 1 returns it as is, including
   * COROUTINE_SUSPENDED.
   */
  override fun invoke(scope: Any?, completion: Any?): Any? =
    if (mode == 0) {
      (create(scope as CoroutineScope, completion as Continuation<*>) as CoroutineWorkerTask).invokeSuspend(Unit)
      Unit
    } else {
      (create(scope as CoroutineScope, completion as Continuation<*>) as CoroutineWorkerTask).invokeSuspend(Unit)
    }

  override fun invokeSuspend(result: Any?): Any? {
    when (mode) {
      0 -> {
        when (state) {
          0 -> {
            ResultKt.throwOnFailure(result)
            state = 1
            IllegalStateHelper.illegalState("Not implemented")
          }
          1 -> {
            ResultKt.throwOnFailure(result)
            return result
          }
          else -> IllegalStateHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
        }
        return null
      }
    }
    var value = result
    when (state) {
      0 -> {
        ResultKt.throwOnFailure(value)
        state = 1
        value = worker.c(this)
        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
      }
      // On resume the delivered result is itself the return value, once any failure has been
      // rethrown.
      1 -> {
        ResultKt.throwOnFailure(value)
        return value
      }
      else -> {
        IllegalStateHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
      }
    }
    return value
  }
}
