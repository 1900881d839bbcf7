/*
 * Tests ContactsManager against PhoneProvider's contacts and call log. Each test resets the
 * singleton, grants both read permissions and installs three contacts, one name with a space and
 * one in Latin letters. Since init loads in the background, load() waits for the contacts before
 * the lists are read. The tests cover sorting and name cleanup, call lists split by type, the
 * calls attached to each contact, loading without call-log permission, and search by name text or
 * pinyin.
 */
package com.jieli.component.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.CallLog.Calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import examples.PhoneProvider;
import speaker.Host;

@RunWith(RobolectricTestRunner.class)
public class ContactsManagerTest {
    private PhoneProvider phone;
    private ContactsManager manager;

    @Before
    public void setUp() {
        // Resetting first makes getInstance build a new manager over this test's provider.
        Host.resetSingletons(ContactsManager.class.getName());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        phone = PhoneProvider.install();
        phone.addContact("张三", "138001");
        phone.addContact("李 四", "138002");
        phone.addContact("Tom Lee", "138003");
        manager = ContactsManager.getInstance(app);
    }

    private void load() throws InterruptedException {
        // init starts the load, and awaitContactsLoaded blocks until it ends, so the getters read
        // a finished list.
        manager.init();
        PhoneProvider.awaitContactsLoaded();
    }

    private static List<String> names(List<ContactBean> contacts) {
        List<String> names = new ArrayList<>();
        for (ContactBean contact : contacts) names.add(contact.getName());
        return names;
    }

    @Test
    public void initLoadsContactsAndTheCallListsByType() throws InterruptedException {
        phone.addCall("张三", "138001", Calls.INCOMING_TYPE, 1000, 60);
        phone.addCall("张三", "138001", Calls.OUTGOING_TYPE, 2000, 30);
        phone.addCall(null, "0755", Calls.MISSED_TYPE, 3000, 0);
        phone.addCall(null, "0756", Calls.REJECTED_TYPE, 4000, 0);
        load();
        // Names come back with spaces removed, so 李 四 becomes 李四 and Tom Lee becomes TomLee, in
        // this order.
        assertEquals(Arrays.asList("TomLee", "张三", "李四"), names(manager.getContacts()));
        // The incoming and outgoing calls land in their own lists, and the missed list holds both
        // the missed call and the rejected call.
        assertEquals(1, manager.getComingCallHistory().size());
        assertEquals(1, manager.getOutCallHistory().size());
        String missed = manager.getMissCallHistory().toString();
        assertTrue(missed.contains("number='0755'") && missed.contains("number='0756'"));
    }

    @Test
    public void aContactKeepsItsTwoLatestCallsUnderItsNumberAndName() throws InterruptedException {
        // Adds calls at 1000, 2000 and 3000 from 张三's number.
        for (long date = 1000; date <= 3000; date += 1000) phone.addCall("张三", "138001", Calls.INCOMING_TYPE, date, 10);
        // This call uses the same number under another name and is the newest call of all.
        phone.addCall("王五", "138001", Calls.INCOMING_TYPE, 5000, 10);
        phone.addCall("李 四", "138002", Calls.OUTGOING_TYPE, 6000, 10);
        load();
        List<ContactBean> contacts = manager.getContacts();
        // Index 1 is 张三 in the sorted list. It holds only 3000 and 2000, because 1000 is older
        // than the two latest and 5000 carries another name.
        String zhang = contacts.get(1).toString();
        assertTrue(zhang.contains("date=3000") && zhang.contains("date=2000"));
        assertFalse(zhang.contains("date=1000") || zhang.contains("date=5000"));
        // 李四's outgoing call is attached as well.
        assertTrue(contacts.get(2).toString().contains("date=6000"));
    }

    @Test
    public void withoutCallLogPermissionTheContactsStillLoadWithNoCalls() throws InterruptedException {
        // Denies the call-log permission after setUp granted it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        phone.addCall("张三", "138001", Calls.MISSED_TYPE, 1000, 0);
        load();
        assertEquals(Arrays.asList("TomLee", "张三", "李四"), names(manager.getContacts()));
        assertTrue(manager.getMissCallHistory().isEmpty());
    }

    @Test
    public void searchFindsNothingBeforeTheLoadThenMatchesNameTextOrPinyinLettersInOrder() throws InterruptedException {
        // Before init the list is empty, so search finds nothing.
        assertTrue(manager.searchByName("张").isEmpty());
        load();
        assertEquals(Arrays.asList("张三"), names(manager.searchByName("张")));
        // zs matches 张三 by its initials. The next checks match ZhangSan by full pinyin whatever
        // the case, l s with a space by 李四's initials, and tl by TomLee's letters.
        assertEquals(Arrays.asList("张三"), names(manager.searchByName("zs")));
        assertEquals(Arrays.asList("张三"), names(manager.searchByName("ZhangSan")));
        assertEquals(Arrays.asList("李四"), names(manager.searchByName("l s")));
        assertEquals(Arrays.asList("TomLee"), names(manager.searchByName("tl")));
        assertEquals(3, manager.searchByName("?!").size());
    }
}
