/*
 * Applies tree edits to a tree of UiLayoutNodes. down and up move a cursor through it with a stack
 * of ancestors, and inserts, removals and moves act on the children of the current node. reuse
 * reactivates the current node under a new semantics id. It resets and detaches the node's chain
 * unless the node was deactivated, re-registers the id with the host view's maps, rect tracker and
 * autofill, and then attaches the chain again. onEndChanges tells the root's host view that a
 * batch of changes has finished.
 */
package unnamed;

import java.util.ArrayList;

public final class NodeApplier implements TreeApplier {
    public final Object root;
    /**
     * Each down pushes the current node here and each up pops it back. An up with no matching down
     * fails, because remove(-1) throws IndexOutOfBoundsException.
     */
    public final ArrayList stack;
    public Object current;

    public NodeApplier(UiLayoutNode root) {
        this.root = root;
        this.stack = new ArrayList();
        this.current = root;
    }

    @Override
    public void onEndChanges() {
        // Nothing is notified while the root has no owner.
        NodeOwner owner = ((UiLayoutNode)this.root).owner;
        if (owner != null) {
            ((ComposeHostView)owner).onEndApplyChanges();
        }

    }

    @Override
    public Object getCurrent() {
        return this.current;
    }

    /**
     * Also removes every child of the root, not just the cursor state.
     */
    public void clear() {
        this.stack.clear();
        this.current = this.root;
        ((UiLayoutNode)this.root).removeAll();
    }

    @Override
    public void down(Object node) {
        this.stack.add(this.current);
        this.current = node;
    }

    @Override
    public void up() {
        this.current = this.stack.remove(this.stack.size() - 1);
    }

    @Override
    public void insertBottomUp(int index, Object instance) {
        UiLayoutNode parent = (UiLayoutNode)this.current;
        UiLayoutNode child = (UiLayoutNode)instance;
        parent.insertAt(index, child);
    }

    // Children are attached in insertBottomUp only.
    @Override
    public void insertTopDown(int index, Object instance) {
        UiLayoutNode node = (UiLayoutNode)instance;
    }

    @Override
    public void remove(int index, int count) {
        UiLayoutNode node = (UiLayoutNode)this.current;
        node.removeAt(index, count);
    }

    @Override
    public void reuse() {
        UiLayoutNode node = (UiLayoutNode) this.current;
        NodeList nodes = node.nodes;
        // Only nodes that are already attached can be reused; otherwise throwIllegalArgument is
        // called.
        if (!node.isAttached()) {
            PreconditionHelper.throwIllegalArgument("onReuse is only expected on attached node");
        }

        SubcompositionState renderer = node.subcompositions;
        if (renderer != null) {
            renderer.reuse(false);
        }

        node.calculatingSemantics = false;
        // A deactivated node only has its flag cleared. Otherwise three full passes run from the
        // tail up through parent links: reset, then the detach lifecycle, then markAsDetached.
        // Each pass covers every attached entry before the next pass starts.
        if (node.deactivated) {
            node.deactivated = false;
        } else {
            UiNode tail = node.nodes.tail;
            for(UiNode entry = tail; entry != null; entry = entry.parent) {
                if (entry.isAttached) {
                    entry.reset();
                }
            }

            for(UiNode entry = tail; entry != null; entry = entry.parent) {
                if (entry.isAttached) {
                    entry.runDetachLifecycle();
                }
            }

            for(UiNode entry = tail; entry != null; entry = entry.parent) {
                if (entry.isAttached) {
                    entry.markAsDetached();
                }
            }
        }

        // The old id is kept so its map entry and autofill registration can be dropped after the
        // new id is assigned.
        int oldId = node.semanticsId;
        NodeOwner owner = node.owner;
        LayoutRectTracker rectManager;
        if (owner != null) {
            rectManager = ((ComposeHostView)owner).getRectManager();
            if (rectManager != null) {
                // The rect tracker forgets the node before its id changes and tracks it again at
                // the end, under the new id.
                rectManager.forget(node);
            }
        }

        // The id comes from an atomic counter: a counter at 41 gives the node id 42.
        node.semanticsId = SemanticsIds.COUNTER.addAndGet(1);
        owner = node.owner;
        if (owner != null) {
            ComposeHostView view = (ComposeHostView)owner;
            // Removing before putting leaves exactly one map entry for the node, keyed by the new
            // id.
            view.getLayoutNodes_2().remove(oldId);
            view.getLayoutNodes_2().put(node.semanticsId, node);
        }

        // Every entry from head down is marked attached before the attach lifecycle runs over the
        // list.
        for(UiNode entry = nodes.head; entry != null; entry = entry.child) {
            entry.markAsAttached();
        }

        nodes.runAttachLifecycle();
        // Semantics are invalidated only when some node in the chain has kind 8.
        if (nodes.hasKind(8)) {
            node.invalidateSemantics();
        }

        UiLayoutNode.rescheduleRemeasureOrRelayout(node);
        owner = node.owner;
        if (owner != null) {
            AutofillController autofillManager = ((ComposeHostView)owner).autofillController;
            if (autofillManager != null) {
                ComposeHostView view = autofillManager.view;
                AutofillBridge autofillTree = autofillManager.bridge;
                IntIdSet virtualIdsTranslator = autofillManager.virtualIds;
                // Visibility false is sent for the old id only if it was registered. The new id is
                // registered and shown only when the collapsed semantics include CONTENT_TYPE.
                if (virtualIdsTranslator.remove(oldId)) {
                    autofillTree.notifyVisibility(view, oldId, false);
                }

                SemanticsConfig semanticsConfig = node.collapsedSemantics();
                if (semanticsConfig != null && semanticsConfig.properties.containsKey(SemanticsKeys.CONTENT_TYPE)) {
                    virtualIdsTranslator.add(node.semanticsId);
                    autofillTree.notifyVisibility(view, node.semanticsId, true);
                }
            }
        }

        owner = node.owner;
        if (owner != null) {
            rectManager = ((ComposeHostView)owner).getRectManager();
            if (rectManager != null) {
                rectManager.track(node);
            }
        }

    }

    @Override
    public void move(int index, int removeFrom, int moveTo) {
        UiLayoutNode node = (UiLayoutNode)this.current;
        node.move(index, removeFrom, moveTo);
    }
}
