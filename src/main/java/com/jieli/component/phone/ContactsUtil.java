/*
 * Reads the phone's contacts and call log through the content resolver and turns each cursor row
 * into a ContactBean or CallHistory. getCallHistory, readContactWithCallHistory, readContact and
 * searchContactByName are thin wrappers over the two query methods. When asked, quertContacts
 * calls quertCallHistory once per contact row to attach that contact's two newest calls. Both
 * queries return a new empty list, never null, when the cursor is null or has no rows, and the
 * call-log query also returns one when READ_CALL_LOG has not been granted.
 */
package com.jieli.component.phone;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.jieli.component.Logcat;
import com.jieli.component.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>功能描述:</b> 联系人工具
 */
public class ContactsUtil {
    private static String TAG = ContactsUtil.class.getSimpleName();

    /**
     * <b>功能描述:</b> 获取通话记录
     *
     * @param callType 通话类型（CallLog.Calls.TYPE 的取值）
     * @return CallHistory列表
     */
    public static List<CallHistory> getCallHistory(Context context, int callType) {
        // The type goes in as a bound string argument. A limit of 0 adds no limit clause, so every
        // record of that type comes back, newest first by the default sort order.
        return quertCallHistory(context, CallLog.Calls.TYPE + "=?", new String[]{callType + ""}, 0);
    }

    /**
     * 从通话记录遍历出联系人
     *
     * @param context
     * @return ContactBean列表（包含通话记录)
     */
    public static List<ContactBean> readContactWithCallHistory(Context context) {
        // Each contact row costs one extra call-log query here, so this is slower than readContact
        // on large address books.
        return quertContacts(context, null, null, true);
    }

    /**
     * Runs the same contact query but skips the per-contact call-log lookups, so every bean's
     * history stays unset.
     */
    public static List<ContactBean> readContact(Context context) {
        return quertContacts(context, null, null, false);
    }

    /**
     * 查询通话记录
     *
     * @param context
     * @param selection     筛选条件 比如 CallLog.Calls.TYPE + "=?" 类型为呼出，呼入等
     * @param selectionArgs 填充参数,与selection结合使用
     * @param limit         返回记录数量限制
     * @return 所有符合条件的通话记录列表
     */
    public static List<CallHistory> quertCallHistory(Context context, String selection, String[] selectionArgs, int limit) {

        // The row loop below reads only these six columns, looking each one up by name.
        String[] projection = {
                CallLog.Calls.CACHED_NAME
                , CallLog.Calls.NUMBER
                , CallLog.Calls.TYPE
                , CallLog.Calls.DATE
                , CallLog.Calls.DURATION
                , CallLog.Calls.NEW
        };
        //权限判断
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            // Without READ_CALL_LOG there is no call log to read: the hint is logged and the list is
            // empty, so contacts still load without their calls.
            Logcat.e(TAG, "\u8bf7\u68c0\u67e5\u662f\u5426\u5f00\u542f\u8bfb\u53d6\u901a\u8bdd\u8bb0\u5f55\u6743\u9650");
            return new ArrayList<>();
        }
        //查询
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                CallLog.Calls.DEFAULT_SORT_ORDER + (limit > 0 ? " limit " + limit : ""));
        // A null or empty cursor yields a fresh empty list, and the cursor is closed first when
        // there is one. The limit is attached to the sort-order string, since the query has no
        // separate limit argument: limit 2 gives DEFAULT_SORT_ORDER + " limit 2".
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null)
                cursor.close();
            return new ArrayList<>();
        }
        // moveToFirst is safe before the do-while because the check above guarantees at least one
        // row.
        cursor.moveToFirst();
        List<CallHistory> history = new ArrayList<>();
        do {
            CallHistory callHistory = new CallHistory();
            int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)); //类型
            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)); //名字
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));//号码
            long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));//时间
            int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));//时长
            int news = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));//是否为新记录
            callHistory.setType(callType);
            callHistory.setName(name);
            callHistory.setDate(date);
            callHistory.setDuration(duration);
            callHistory.setNumber(number);
            callHistory.setNews(news);
            history.add(callHistory);
        } while (cursor.moveToNext());
        if (cursor != null)
            cursor.close();
        return history;
    }


    /**
     * 查询联系人
     *
     * @param context
     * @param selection          筛选条件 如 ContactsContract.CommonDataKinds.Phone.NUMBER + "=? AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?"
     * @param selectionArgs      填充参数，与selection结合使用
     * @param withCallHistory    是否读取呼叫记录
     * @return 所有符合条件的联系人列表
     */
    public static List<ContactBean> quertContacts(Context context, String selection, String[] selectionArgs, boolean withCallHistory) {
        // "sort_key" is named as a plain column and also drives the ascending order. Each row of
        // this URI is one phone number, so a contact with two numbers yields two beans.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                "sort_key",
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, selection, selectionArgs,
                "sort_key ASC");
        // Same empty-result rule as the call-log query: close if present, return a new empty list.
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null)
                cursor.close();
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        List<ContactBean> contacts = new ArrayList<>();
        try {
            do {
                ContactBean bean = new ContactBean();
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String icon = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                String keySort = cursor.getString(cursor.getColumnIndex("sort_key"));
                bean.setName(name);
                bean.setNumber(number);
                bean.setPhoneUrl(icon);
                bean.setKeySort(keySort);
                // Marks are stripped only from a non-empty name, and the pinyin is built from the
                // cleaned name. A null name reaches getPinYin, which then returns empty spellings.
                if (!TextUtils.isEmpty(bean.getName()))
                    bean.setName(StringUtil.removeAllMark(bean.getName()));
                bean.setPinyinBean(PinyinUtil.getPinYin(bean.getName())); //将姓名转化成拼音
                if (withCallHistory) {
                    // The parameters can be reused because the contacts query has already consumed
                    // them. They are rebuilt on every row, so the previous contact's name clause
                    // never carries over.
                    selection = "number = ? ";
                    selectionArgs = new String[]{bean.getNumber()};
                    // The cached name is compared with the raw display name, not the cleaned one.
                    // A contact without a name is matched by number alone, and the limit of 2
                    // keeps at most its two newest calls.
                    if (!TextUtils.isEmpty(name)) {
                        selection += " AND " + CallLog.Calls.CACHED_NAME + "=?";
                        selectionArgs = new String[]{bean.getNumber(), name};
                    }
                    bean.setHistories(quertCallHistory(context, selection, selectionArgs, 2));
                }
                Logcat.d(TAG, bean.toString());
                contacts.add(bean);
            } while (cursor.moveToNext());
        } finally {
            // The cursor is closed even when a call-log query for a contact throws.
            cursor.close();
        }
        return contacts;
    }

    /**
     * 从系统联系人中按名字搜索联系人
     *
     * @param name 名字
     * @return 搜索结果
     */
    public static List<ContactBean> searchContactByName(Context context, String name) {
        // The name is wrapped in % for a substring LIKE, so "li" becomes "%li%". Any % or _ inside
        // the name also acts as a wildcard.
        List<ContactBean> contacts = quertContacts(context, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?",
                new String[]{"%" + name + "%"}, true);
        printContact(contacts);
        return contacts;
    }


    /**
     * Null and empty lists are logged as distinct cases. Otherwise every bean is logged at error
     * level.
     */
    public static void printContact(List<ContactBean> contacts) {
        if (contacts == null) {
            Logcat.e(TAG, "printContact list is null");
            return;
        }
        if (contacts.size() == 0) {
            Logcat.e(TAG, "printContact list is empty");
            return;
        }
        for (ContactBean b : contacts) {
            Logcat.e(TAG, b.toString());
        }
    }
}
