/*
 * Action that works on one StateHolder, chosen by kind. It can toggle a Boolean (0, 10), set it
 * false (4, 6 to 9, 17) or true (5, 11, 18), or clear it to null (12, 13). It can also read the
 * Boolean (3), wrap a stored Callback in a CallbackBox (14) or CallbackRef (16), or run a stored
 * Action (15). Kinds 1, 2 and every kind outside 0 to 18 return the stored value, which must not
 * be null. Kinds that change state return UnitValue.INSTANCE.
 */
package unnamed;

public final class StateValueAction implements Action {
    public final int kind;
    public final StateHolder state;

    public StateValueAction(StateHolder state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public Object invoke() {
        Object done = UnitValue.INSTANCE;
        StoredValue value;
        switch (kind) {
            case 0: {
                // Unboxing assumes a Boolean is stored; null would throw NullPointerException.
                state.setValue(!((Boolean) state.getValue()));
                return done;
            }
            case 1: {
                value = (StoredValue) state.getValue();
                if (value != null) {
                    return value;
                }
                // A null value goes to StyleKt.error with this message and then to
                // IllegalStateHelper.unreachable, not back to the caller as a value.
                StyleKt.error("Required value was null.");
                IllegalStateHelper.unreachable();
                return null;
            }
            case 2: {
                value = (StoredValue) state.getValue();
                if (value != null) {
                    return value;
                }
                StyleKt.error("Required value was null.");
                IllegalStateHelper.unreachable();
                return null;
            }
            case 3: {
                return (Boolean) state.getValue();
            }
            case 4: {
                state.setValue(false);
                return done;
            }
            case 5: {
                state.setValue(true);
                return done;
            }
            case 6: {
                state.setValue(false);
                return done;
            }
            case 7: {
                state.setValue(false);
                return done;
            }
            case 8: {
                state.setValue(false);
                return done;
            }
            case 9: {
                state.setValue(false);
                return done;
            }
            case 10: {
                state.setValue(!((Boolean) state.getValue()));
                return done;
            }
            case 11: {
                state.setValue(true);
                return done;
            }
            case 12: {
                state.setValue(null);
                return done;
            }
            case 13: {
                state.setValue(null);
                return done;
            }
            case 14: {
                return new CallbackBox((Callback) state.getValue());
            }
            case 15: {
                // Returns whatever the stored action returns, unchanged.
                return ((Action) state.getValue()).invoke();
            }
            case 16: {
                return new CallbackRef((Callback) state.getValue());
            }
            case 17: {
                state.setValue(false);
                return done;
            }
            case 18: {
                state.setValue(true);
                return done;
            }
        }
        // Reached only by kinds without a case, such as -1 or 19, and handled the same as kinds 1
        // and 2.
        value = (StoredValue) state.getValue();
        if (value != null) {
            return value;
        }
        StyleKt.error("Required value was null.");
        IllegalStateHelper.unreachable();
        return null;
    }
}
