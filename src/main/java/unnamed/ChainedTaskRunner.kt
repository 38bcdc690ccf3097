/*
 * Coroutine body that walks steps in order and calls ChainHandler.runStep or
 * ChainHandler.awaitStep for each entry according to its kind, passing handler, context and the
 * step's position. Before each such call the loop saves its locals into the fields. A resume after
 * COROUTINE_SUSPENDED restores them and moves on to the next entry. The body completes with Unit
 * once every entry has been visited.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ChainedTaskRunner(
    val steps: Array<StepKind>,
    val handler: ChainHandler,
    val context: ChainContext,
    completion: Continuation<*>?,
) : ContinuationBase(2, completion), SuspendFunction2<Any?, Any?, Any?> {
    /**
     * These fields hold the loop's position and inputs only while a step call is suspended; they
     * are written before each call and read back on resume.
     */
    lateinit var currentSteps: Array<StepKind>
    lateinit var currentHandler: ChainHandler
    lateinit var currentContext: ChainContext
    var nextIndex = 0
    var index = 0
    var length = 0
    var state = 0

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ChainedTaskRunner(steps, handler, context, completion)

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope as ChainScope, completion as Continuation<*>) as ChainedTaskRunner).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val state = this.state
        val length: Int
        val stepContext: ChainContext
        val stepHandler: ChainHandler
        val stepList: Array<StepKind>
        var index: Int
        var nextIndex: Int
        if (state != 0) {
            if (state != 1 && state != 2) {
                IllegalStateHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            length = this.length
            val resumedIndex = this.index
            nextIndex = this.nextIndex
            stepContext = currentContext
            stepHandler = currentHandler
            stepList = currentSteps
            ResultKt.throwOnFailure(result)
            // The entry at the saved index has already finished, so the loop resumes one past it.
            index = resumedIndex + 1
        } else {
            ResultKt.throwOnFailure(result)
            stepList = steps
            length = stepList.size
            index = 0
            stepHandler = handler
            stepContext = context
            nextIndex = 0
        }

        while (index < length) {
            val kind = stepList[index]
            // nextIndex rises with index on every entry, skipped ones included, so the two stay
            // equal. For steps of kinds 0, 1 and 2, the loop skips position 0, calls runStep with
            // 1, then after the resume calls awaitStep with 2.
            val followingIndex = nextIndex + 1
            // Ordinal 0 is skipped, 1 runs a step, 2 awaits a step.
            val ordinal = kind.ordinal
            if (ordinal != 0) {
                if (ordinal != 1) {
                    if (ordinal != 2) {
                        IllegalStateHelper.unreachable()
                        return null
                    }
                    currentSteps = stepList
                    currentHandler = stepHandler
                    currentContext = stepContext
                    // The saved nextIndex is already the incremented one, which matches the index
                    // + 1 taken on resume.
                    this.nextIndex = followingIndex
                    this.index = index
                    this.length = length
                    this.state = 2
                    if (ChainHandler.awaitStep(stepHandler, stepContext, nextIndex, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                } else {
                    currentSteps = stepList
                    currentHandler = stepHandler
                    currentContext = stepContext
                    this.nextIndex = followingIndex
                    this.index = index
                    this.length = length
                    this.state = 1
                    if (ChainHandler.runStep(stepHandler, stepContext, nextIndex, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            nextIndex = followingIndex
            index += 1
        }
        return Unit
    }
}
