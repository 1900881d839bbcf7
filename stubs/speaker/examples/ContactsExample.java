/* Example runner, not a test: mvn -B -q test -Dtest=ContactsExample -Dsurefire.failIfNoSpecifiedTests=false */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog.Calls;

import com.jieli.component.phone.ContactsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Puts a few contacts and calls into the phone (the stand-in provider), loads them with
 * ContactsManager and searches them by a name and by pinyin initials, printing what it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsExample {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        PhoneProvider phone = PhoneProvider.install();
        long hour = 3600_000L, now = System.currentTimeMillis();
        phone.addContact("张三", "13800000001");
        phone.addContact("李四", "13800000002");
        phone.addContact("王小明", "13800000003");
        phone.addCall("张三", "13800000001", Calls.INCOMING_TYPE, now - 5 * hour, 62);
        phone.addCall("张三", "13800000001", Calls.OUTGOING_TYPE, now - 3 * hour, 15);
        phone.addCall("张三", "13800000001", Calls.MISSED_TYPE, now - hour, 0);
        phone.addCall("李四", "13800000002", Calls.OUTGOING_TYPE, now - 2 * hour, 240);
        phone.addCall(null, "01012345678", Calls.REJECTED_TYPE, now - hour / 2, 0);

        ContactsManager manager = ContactsManager.getInstance(app);
        manager.init();
        PhoneProvider.awaitContactsLoaded();
        print("contacts (with their two latest calls)", manager.getContacts());
        print("incoming", manager.getComingCallHistory());
        print("outgoing", manager.getOutCallHistory());
        print("missed", manager.getMissCallHistory());
        print("search \"李四\"", manager.searchByName("李四"));
        print("search \"xm\" (pinyin initials)", manager.searchByName("xm"));
        print("search \"zs\" (pinyin initials)", manager.searchByName("zs"));
    }

    private static void print(String title, List<?> list) {
        System.out.println(title + ": " + list.size());
        for (Object item : list) {
            System.out.println("  " + item);
        }
    }
}
