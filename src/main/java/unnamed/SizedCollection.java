/*
 * Base class for read-only collections: size() is final and returns computeSize(), which
 * subclasses must implement.
 */
package unnamed;

import java.util.AbstractCollection;

public abstract class SizedCollection extends AbstractCollection
        implements ReadOnlyMarker {

    public abstract int computeSize();

    @Override
    public final int size() {
        return this.computeSize();
    }
}
