/*
 * Creates and refreshes `PointerPositionNode` instances that hold the `source` callback, with
 * equality keyed on that callback.
 */
package unnamed;

final class SourceKeyedFactory extends NodeFactory {
    public final UnaryFunction source;

    public SourceKeyedFactory(UnaryFunction source) {
        this.source = source;
    }

    @Override
    public final ModifierNode create() {
        PointerPositionNode pointerPositionNode = new PointerPositionNode();
        pointerPositionNode.onOffsetChanged = this.source;
        // `create` and `update` both set this same constant offset, so an updated node starts from
        // the same offset as a new one.
        pointerPositionNode.offset = -9223372034707292160L;
        return pointerPositionNode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceKeyedFactory)) {
            return false;
        }
        UnaryFunction own = source;
        UnaryFunction other = ((SourceKeyedFactory) obj).source;
        // Sources are compared by identity. `hashCode` uses `source.hashCode`, which stays
        // consistent with `equals` because one object always gives one hash.
        return own == other;
    }

    @Override
    public final void update(ModifierNode node) {
        PointerPositionNode pointerPositionNode = (PointerPositionNode) node;
        pointerPositionNode.onOffsetChanged = this.source;
        pointerPositionNode.offset = -9223372034707292160L;
    }

    @Override
    public final int hashCode() {
        return source.hashCode();
    }
}
