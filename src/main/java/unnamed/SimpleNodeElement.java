/*
 * Element that creates a CallbackNode holding its callback. On update it writes the new callback
 * into an existing node and calls onCallbackChanged. equals compares callbacks by reference, and
 * hashCode uses the callback's own hash.
 */
package unnamed;

final class SimpleNodeElement extends NodeFactory {
    public final Callback callback;

    public SimpleNodeElement(final Callback callback) {
        this.callback = callback;
    }

    @Override
    public UiNode create() {
        return new CallbackNode(new CallbackState(), this.callback);
    }

    @Override
    public boolean equals(final Object other) {
        return this == other ||
                other instanceof SimpleNodeElement && this.callback == ((SimpleNodeElement)other).callback;
    }

    @Override
    public void update(final UiNode node) {
        final CallbackNode callbackNode = (CallbackNode)node;
        callbackNode.callback = this.callback;
        // Runs after the assignment, so the node reacts to the callback it now holds.
        callbackNode.onCallbackChanged();
    }

    @Override
    public int hashCode() {
        return this.callback.hashCode();
    }
}
