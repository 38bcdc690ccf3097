/*
 * Holds a receiver, an argument and a flag, and runs one of two deferred calls, chosen by `kind`,
 * when `invoke` is called.
 */
package unnamed;

import ru.galritro.driver.data.DeliveryOutcome;
import ru.galritro.driver.data.DriverRepository;

public final class DeferredAction implements ThunkSupplier {

    public final int kind;
    public final Object receiver;
    public final Object argument;
    public final boolean flag;

    public DeferredAction(int kind, Object receiver, Object argument, boolean flag) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        // Kind 0 launches a `LaunchBlock` wrapping the block and flag in the coroutine scope, then
        // returns unit. Any other kind returns the result of `DriverRepository.applyOutcome`.
        switch (kind) {
            case 0:
                CoroutineScope scope = (CoroutineScope) receiver;
                BinaryFunction block = (BinaryFunction) argument;
                CommonFunctions.launch(scope, null, null, new LaunchBlock(block, flag, null, 0), 3);
                return UnitValue.INSTANCE;
            default:
                return DriverRepository.applyOutcome((DriverRepository) receiver, (DeliveryOutcome) argument, flag);
        }
    }
}
