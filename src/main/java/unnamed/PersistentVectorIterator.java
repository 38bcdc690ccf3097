/*
 * Iterates a persistent vector stored as a trie of arrays. `path` holds the chain of nodes from
 * the root down to the leaf that contains the current index. `next` and `previous` move `index` by
 * one, then call `advancePath`, which rebuilds only the levels below the lowest node that changed.
 * `currentElement` reads that leaf at the low bits of the index.
 */
package unnamed;

public final class PersistentVectorIterator extends PersistentIteratorBase {

    public int depth;
    public Object[] path;
    public boolean atEnd;

    public PersistentVectorIterator(Object[] vectorRoot, int index, int size, int depth) {
        super(index, size);
        this.depth = depth;
        this.path = new Object[depth];
        // At the end position there is no element at `index`, so the path is built for `index -
        // 1`. This lets `previous` return the last element without moving the path.
        this.atEnd = index == size;
        this.path[0] = vectorRoot;
        rebuildPath(index - (atEnd ? 1 : 0), 1);
    }

    public final Object currentElement() {
        int leafIndex = index & 31;
        Object[] leaf = (Object[]) path[depth - 1];
        return leaf[leafIndex];
    }

    public final void rebuildPath(int index, int diff) {
        int trieIndex = index;
        // Levels are filled top down: level `diff` uses shift `(depth - diff) * 5`, and each
        // deeper level uses 5 less. This puts the leaf array in `path[depth - 1]` at shift 5.
        int startShift = ((depth - diff) * 5);
        for (int i = diff; i < depth; i++) {
            Object[] current = (Object[]) path[i - 1];
            int slot = TrieUtils.indexSegment(trieIndex, startShift);
            path[i] = current[slot];
            startShift -= 5;
        }
    }

    public final void advancePath(int fromDepth) {
        // Skip the lowest index segments that equal the given value; they mark the nodes that changed.
        int shift = 0;
        while (TrieUtils.indexSegment(index, shift) == fromDepth) {
            shift += 5;
        }

        if (shift > 0) {
            // Fill in the rest of the path after the changing node
            int level = depth - 1 - shift / 5;
            rebuildPath(index, level + 1);
        }
    }

    @Override
    public Object next() {
        if (hasNext()) {
            Object element = currentElement();
            index++;
            // Reaching `size` only sets `atEnd` and leaves the path on the last leaf, the same
            // state the constructor builds.
            if (index == size) {
                atEnd = true;
            } else {
                advancePath(0);
            }
            return element;
        }
        SharedLambda.noSuchElement();
        return null;
    }

    @Override
    public Object previous() {
        if (hasPrevious()) {
            index--;
            // After stepping back from the end, the path already points at `size - 1`. Otherwise,
            // segments equal to 31 mark the levels that borrowed.
            if (atEnd) {
                atEnd = false;
                return currentElement();
            } else {
                advancePath(0x1f);
                return currentElement();
            }
        }
        SharedLambda.noSuchElement();
        return null;
    }
}
