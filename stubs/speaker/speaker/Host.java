/* The host's part for the speaker stand-in: runs the app's main looper and clears the app's singletons. */
package speaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Robolectric runs the app on a paused main looper with a fake clock, while the Bluetooth link and
 * the speaker work on their own threads. {@link #runUntil} runs the looper, lets those threads work
 * and moves the clock on (not while the speaker has work queued), until a condition holds; it
 * returns once the speaker has done its queued work.
 */
public class Host {
    private static final long REAL_LIMIT_MS = 30000;

    /**
     * Runs the main looper until the condition holds (true), or until fakeMs of app time or the real
     * time limit passed (false).
     */
    public static boolean runUntil(BooleanSupplier condition, long fakeMs) {
        long realEnd = System.currentTimeMillis() + REAL_LIMIT_MS;
        long fake = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return settled(true, realEnd);
            if (fake >= fakeMs || System.currentTimeMillis() > realEnd) return settled(false, realEnd);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return settled(true, realEnd);
            if (Speaker.isBusy()) continue;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            fake += 5;
        }
    }

    /**
     * Lets the speaker finish what it is doing and the looper run what that posts, so nothing of
     * this test is left to run in the next one.
     */
    private static boolean settled(boolean result, long realEnd) {
        while (Speaker.isBusy() && System.currentTimeMillis() < realEnd) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** the user's grant of the Bluetooth and location permissions the manifest asks for */
    public static void grantBluetoothPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** runs the main looper for fakeMs of app time */
    public static void run(long fakeMs) {
        runUntil(() -> false, fakeMs);
    }

    /**
     * Clears the static singletons of the named classes (each static field holding an instance of
     * its own class), as a new app process would start without them.
     */
    public static void resetSingletons(String... classNames) {
        for (String className : classNames) {
            try {
                Class<?> type = Class.forName(className);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
    }

    /** clears the app's Bluetooth client and content index, the protocol layer's and the file-browse library's singletons */
    public static void resetProtocolLayer() {
        resetSingletons("com.jieli.bjbsstorybox.bluetooth.BluetoothClient", "com.jieli.bjbsstorybox.playcontroller.PlayControlImpl",
                "com.jieli.bjbsstorybox.utils.FileReadManger",
                "com.jieli.bluetooth.impl.JL_BluetoothManager", "com.jieli.bluetooth.tool.CommandHelper",
                "com.jieli.bluetooth.tool.DataHandler", "com.jieli.bluetooth.tool.DeviceAddrManager",
                "com.jieli.bluetooth.tool.DeviceReConnectManager", "com.jieli.bluetooth.tool.DeviceStatusManager",
                "com.jieli.bluetooth.tool.VoiceManager", "com.jieli.filebrowse.FileBrowseManager");
    }
}
