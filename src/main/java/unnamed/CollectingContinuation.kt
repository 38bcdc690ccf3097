/*
 * Coroutine body that wraps another two-argument suspend function. create stores the incoming
 * scope in value. invokeSuspend then builds a CheckpointValue from state and that scope's
 * coroutineContext, passes it to delegate, and finishes with Unit once delegate completes. mode is
 * only carried into copies and does not change behaviour.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CollectingContinuation(
    val delegate: SuspendFunction2<Any?, Any?, Any?>,
    val state: StateValue,
    completion: Continuation<*>?,
    val mode: Int,
) : ContinuationBase(2, completion), SuspendFunction2<Any?, Any?, Any?> {
    var label = 0
    var value: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> CollectingContinuation(delegate, state, completion, 0).apply {
                this.value = value
            }

            else -> CollectingContinuation(delegate, state, completion, 1).apply {
                this.value = value
            }
        }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope as CoroutineScope, completion as Continuation<*>) as CollectingContinuation).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                val outerScope = value as CoroutineScope
                // value must be the CoroutineScope given to create or invoke; the cast fails for
                // any other type.
                val nested = CheckpointValue(state, outerScope.coroutineContext)
                label = 1
                // label is set to 1 first, so a resume after delegate suspends only rethrows a
                // failure.
                if (delegate.invoke(nested, this) === COROUTINE_SUSPENDED) {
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
}
