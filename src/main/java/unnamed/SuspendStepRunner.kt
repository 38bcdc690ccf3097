/*
 * Coroutine body that runs one PipelineStep: invokeSuspend calls step.run once, passing itself as
 * the continuation, and completes with Unit after the step finishes. create copies step and mode
 * into a new instance that invoke then starts; mode changes nothing else.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SuspendStepRunner(
    val step: PipelineStep,
    completion: Continuation<*>?,
    val mode: Int,
) : ContinuationBase(2, completion), SuspendFunction2<Any?, Any?, Any?> {
    var state = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        when (mode) {
            0 -> SuspendStepRunner(step, completion, 0)
            else -> SuspendStepRunner(step, completion, 1)
        }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope as CoroutineScope, completion as Continuation<*>) as SuspendStepRunner).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        when (state) {
            0 -> {
                ResultKt.throwOnFailure(result)
                // Set before run, so that if the step suspends, the resume goes to branch 1, which
                // only rethrows a failure.
                state = 1
                if (step.run(this) === COROUTINE_SUSPENDED) {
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
