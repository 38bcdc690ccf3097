/*
 * Hit-test handler for pointer-input nodes. childHitTest hands the test to the layout node.
 * checkSharedSiblings looks along the innermost coordinator's node chain for a handler that shares
 * pointer input with its siblings. interceptOutOfBounds looks through one node and its delegates
 * for a handler that intercepts out-of-bounds child events. Both searches expand delegating nodes
 * with an explicit pending stack instead of recursion, and each stops at the first match.
 */
package unnamed;

// Mask 0x10 selects pointer-input nodes.
public final class NodeTreeVisitor implements HitTestHandler {
    @Override
    public int kind() {
        // The same value as the 0x10 mask tested in both searches below.
        return 16;
    }

    @Override
    public void childHitTest(
            final UiLayoutNode node,
            final long pointerPosition,
            final HitResultList hitTestResult,
            final int hitDepth,
            final boolean isInLayer
    ) {
        node.hitTest(pointerPosition, hitTestResult, hitDepth, isInLayer);
    }

    @Override
    public boolean checkSharedSiblings(final HitResultList hitTestResult, final UiLayoutNode node) {
        final Coordinator innermost = node.nodes.innermost;
        // The head is looked up with this node's own kind included in the traversal filter.
        final UiNode head = innermost.headNode(NodeKinds.includeSelfInTraversal(16));
        if (head != null && head.isAttached) {
            // The head must be attached before its local descendants are visited; otherwise
            // throwIllegalState reports it.
            if (!head.node.isAttached) {
                PreconditionHelper.throwIllegalState("visitLocalDescendants called on an unattached node");
            }
            UiNode entry = head.node;
            // The aggregate set covers the whole chain, so when no node in it has the 0x10 bit,
            // the walk is skipped.
            if ((entry.aggregateChildKindSet & 0x10) != 0) {
                for (; entry != null; entry = entry.child) {
                    if ((entry.kindSet & 0x10) != 0) {
                        UiNode candidate = entry;
                        GrowableArray pending = null;
                        while (candidate != null) {
                            if (candidate instanceof PointerInputHandlerNode) {
                                if (((PointerInputHandlerNode) candidate).sharePointerInputWithSiblings()) {
                                    // Points hitDepth at the last entry of the result: with 3
                                    // values it becomes 2. The search then stops with true.
                                    hitTestResult.hitDepth = hitTestResult.values.size - 1;
                                    return true;
                                }
                            } else if ((candidate.kindSet & 0x10) != 0 && candidate instanceof DelegatingUiNode) {
                                // Counts matching delegates. A single match replaces the candidate
                                // and the loop continues without touching the stack. On a second
                                // match the first match and every later one are pushed to pending,
                                // for example delegates A, B and C give pending A, B, C and
                                // candidate null.
                                int matches = 0;
                                for (UiNode delegate = ((DelegatingUiNode) candidate).delegate; delegate != null; delegate = delegate.child) {
                                    if ((delegate.kindSet & 0x10) != 0) {
                                        if (++matches == 1) {
                                            candidate = delegate;
                                        } else {
                                            if (pending == null) {
                                                pending = new GrowableArray(new UiNode[16]);
                                            }
                                            if (candidate != null) {
                                                pending.add(candidate);
                                                candidate = null;
                                            }
                                            pending.add(delegate);
                                        }
                                    }
                                }
                                if (matches == 1) {
                                    continue;
                                }
                            }
                            // Reached after a handler that does not share, a node of another kind,
                            // or several matching delegates. The next node comes from pending, and
                            // null, from an empty or never-created stack, ends the inner loop.
                            candidate = MapHelper.popOrNull(pending);
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean interceptOutOfBounds(final UiNode node) {
        // Starts from the given node rather than a chain, and returns false once no node is left
        // and none intercepted.
        UiNode node2 = node;
        GrowableArray pending = null;
        while (true) {
            // Reset on every pass, so each delegating node counts its own matches.
            int matches = 0;
            if (node2 == null) {
                return false;
            }
            if (node2 instanceof PointerInputHandlerNode) {
                if (((PointerInputHandlerNode) node2).interceptOutOfBoundsChildEvents()) {
                    return true;
                }
            } else if ((node2.kindSet & 0x10) != 0 && node2 instanceof DelegatingUiNode) {
                for (UiNode delegate = ((DelegatingUiNode) node2).delegate; delegate != null; delegate = delegate.child) {
                    if ((delegate.kindSet & 0x10) != 0) {
                        if (++matches == 1) {
                            node2 = delegate;
                        } else {
                            if (pending == null) {
                                pending = new GrowableArray(new UiNode[16]);
                            }
                            if (node2 != null) {
                                pending.add(node2);
                                node2 = null;
                            }
                            pending.add(delegate);
                        }
                    }
                }
                if (matches == 1) {
                    continue;
                }
            }
            node2 = MapHelper.popOrNull(pending);
        }
    }

    @Override
    public boolean shouldHitTestChildren(final UiLayoutNode node) {
        // Children are always hit-tested for this kind.
        return true;
    }
}
