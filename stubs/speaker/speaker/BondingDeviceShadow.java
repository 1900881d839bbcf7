/* The host's part: Robolectric's device shadow plus the bond-state broadcast the phone's system sends. */
package speaker;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Pairing and unpairing work as in Robolectric (a device pairs when its shadow has setCreatedBond),
 * and each change of the bond state is broadcast (ACTION_BOND_STATE_CHANGED), as the system does.
 * A test that pairs takes it with {@code @Config(shadows = BondingDeviceShadow.class)}.
 */
@Implements(BluetoothDevice.class)
public class BondingDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected boolean createBond() {
        return broadcast(super.createBond());
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        return broadcast(super.removeBond());
    }

    private boolean broadcast(boolean changed) {
        if (changed) {
            // Unlike Android, no BOND_BONDING step comes first and EXTRA_PREVIOUS_BOND_STATE is
            // not sent.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, getBondState()));
        }
        return changed;
    }
}
