/*
 * A CancellationException thrown to stop a flow once no more elements are needed. It carries the
 * collector that aborted, so the exception can be matched to its owner.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {

    /**
     * transient keeps the collector out of serialised forms of the exception.
     */
    public transient final FlowOwner collector;

    public AbortFlowException(FlowOwner collector) {
        super("Flow was aborted, no more elements needed");
        this.collector = collector;
    }

    // Only signals early termination, so no stack trace is captured
    @Override
    public Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[0]);
        return (Throwable)this;
    }
}
