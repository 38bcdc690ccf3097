/*
 * Adapts the argument a wrapped callback receives, chosen by kind. Kind 0 truncates a String to
 * 500 and returns UnitValue. Kind 1 passes the gestureState of a GestureHandlerNode. Kind 2 runs
 * the delegate and then records the returned snapshot's id as open. Any other kind passes a Long
 * through unchanged.
 */
package unnamed;

public final class ConvertingFunction implements Callback {
    public final int kind;
    public final Callback delegate;

    public ConvertingFunction(Callback delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public Object invoke(final Object from) {
        switch (kind) {
            case 0: {
                delegate.invoke(TextHelper.truncate(500, (String)from));
                return UnitValue.INSTANCE;
            }
            case 1: {
                TraversalNode node = (TraversalNode)from;
                Boolean handled;
                if (node instanceof GestureHandlerNode) {
                    handled = (Boolean)delegate.invoke(((GestureHandlerNode)node).gestureState);
                } else {
                    // A node of another type goes to IllegalStateHelper.fail with this message,
                    // and no delegate call is made.
                    IllegalStateHelper.fail("Node is not a GestureNode instance");
                    handled = null;
                }

                return handled;
            }
            case 2: {
                SnapshotIds session = (SnapshotIds) from;
                Object initState = delegate.invoke(session);
                StateSnapshot clientState = (StateSnapshot) initState;
                // The lock makes reading openSnapshots and storing the extended set one step for
                // other code holding the same lock.
                synchronized (SnapshotRegistry.LOCK) {
                    SnapshotRegistry.openSnapshots = SnapshotRegistry.openSnapshots.plus(clientState.id());
                }

                return initState;
            }
            default: {
                // An argument that is not a Long fails the cast with ClassCastException before the
                // delegate runs.
                return delegate.invoke((Long) from);
            }
        }
    }
}
