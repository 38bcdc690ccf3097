/*
 * Coroutine body that runs PipelineSteps.run once, with the ScopeHolder it receives plus owner,
 * source, block and callback, then completes with Unit. create copies the four constructor values
 * and keeps the incoming value in scope, which invokeSuspend reads.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class PipelineRunner(
    val owner: CoroutineScope,
    val source: PipelineStep,
    val block: ComposableSlot,
    val callback: PipelineCallback,
    completion: Continuation<*>?,
) : ContinuationBaseWithContext(2, completion), SuspendFunction2<Any?, Any?, Any?> {
    var state = 0
    var scope: Any? = null

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        PipelineRunner(owner, source, block, callback, completion).apply {
            scope = value
        }

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope as ScopeHolder, completion as Continuation<*>) as PipelineRunner).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        when (state) {
            0 -> {
                ResultKt.throwOnFailure(result)
                // scope must be a ScopeHolder; invoke casts to that type before create, so a
                // different value fails there first.
                val holder = scope as ScopeHolder
                // state goes to 1 before the call, so a resume after suspension only rethrows a
                // failure.
                state = 1
                if (PipelineSteps.run(holder, owner, source, block, callback, this) === COROUTINE_SUSPENDED) {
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
