/*
 * Layout-aware node that calls onOffsetChanged with the new packed coordinates whenever a
 * remeasure brings a value different from the last one seen. It stores the value only after the
 * callback returns.
 */
package unnamed;

public final class PointerPositionNode extends UiNode implements LayoutAwareNode {
    public Callback onOffsetChanged;

    public long offset;

    @Override
    public boolean shouldAutoInvalidate() {
        return true;
    }

    @Override
    public void onRemeasured(long coordinates) {
        if (!PackedOffset.equal(this.offset, coordinates)) {
            this.onOffsetChanged.invoke(new PackedOffset(coordinates));
            this.offset = coordinates;
        }

    }
}
