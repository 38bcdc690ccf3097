/*
 * Base for read-only iterators over the slice of an array from index up to the exclusive end.
 * hasNext compares the two, subclasses supply next, and remove always throws.
 */
package unnamed;

import java.util.Iterator;

public abstract class ArrayIterator implements Iterator, ReadOnlyMarker {
    public int end;

    public int index;

    /**
     * Starts as the shared empty buffer from HashTrieNode.EMPTY until setRange supplies a real
     * array.
     */
    public Object[] array = HashTrieNode.EMPTY.buffer;

    /**
     * The arguments are array, end, index in that order, and nothing checks that index is at most
     * end.
     */
    public void setRange(final Object[] array, final int end, final int index) {
        this.array = array;
        this.end = end;
        this.index = index;
    }

    @Override
    public boolean hasNext() {
        return this.index < this.end;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
