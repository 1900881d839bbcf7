package com.jieli.component.phone;

import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;

import com.jieli.component.Logcat;
import com.jieli.component.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <b>功能描述:</b> 联系人管理类
 */
public class ContactsManager {
    private static String TAG = ContactsManager.class.getSimpleName();
    private Context context;
    private static ContactsManager instance = null;
    private volatile List<ContactBean> contacts = new ArrayList<>(); //联系人列表（包含通话记录)
    private volatile List<CallHistory> outCallHistory = new ArrayList<>(); //呼出记录
    private volatile List<CallHistory> comingCallHistory = new ArrayList<>(); //呼入记录
    private volatile List<CallHistory> missCallHistory = new ArrayList<>(); //未接来电

    /**
     * Lazily creates one shared instance without synchronization, and the first caller's context
     * is kept for the life of the process.
     */
    public static ContactsManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactsManager(context);
        }
        return instance;
    }

    private ContactsManager(Context context) {
        this.context = context;
    }

    /**
     * Loads contacts and call history on a background thread and returns at once, so the getters
     * and searchByName see empty lists until the thread has assigned the loaded ones.
     */
    public void init() {
        //初始化联系人
        new Thread() {
            @Override
            public void run() {
                super.run();
                contacts = ContactsUtil.readContactWithCallHistory(context);
                comingCallHistory = ContactsUtil.getCallHistory(context, CallLog.Calls.INCOMING_TYPE);
                outCallHistory = ContactsUtil.getCallHistory(context, CallLog.Calls.OUTGOING_TYPE);
                missCallHistory = ContactsUtil.getCallHistory(context, CallLog.Calls.MISSED_TYPE);
                // Rejected calls are merged into the missed list, so missCallHistory holds both
                // missed and rejected records.
                missCallHistory.addAll(ContactsUtil.getCallHistory(context, CallLog.Calls.REJECTED_TYPE));
            }
        }.start();
    }

    /**
     * 使用名字从contacts数据中搜索联系人
     *
     * @param name 名字
     * @return 搜索结果
     */
    public List<ContactBean> searchByName(String name) {
        //去处字符串里的标点符号，只留下汉字，数字和英文字母
        name = StringUtil.removeAllMark(name);
        // Lowercasing lets an all-letter input match the lowercase pinyin built by PinyinUtil.
        name = name.toLowerCase();
        Logcat.e(TAG, "name after mark=" + name);
        List<ContactBean> resultList;
        // An empty query after mark removal returns a copy of every contact, not an empty result.
        if (TextUtils.isEmpty(name)) {
            resultList = new ArrayList<>(contacts);
        } else {
            resultList = new ArrayList<>();
            // Input with any non-letter, non-digit character is matched as a plain substring of
            // the lowercased display name; otherwise it is matched as a subsequence of the full pinyin.
            if (!StringUtil.isAllLetterAndNum(name)) {
                //字符串包含中文
                for (ContactBean bean : contacts) {
                    if (!TextUtils.isEmpty(name)) {
                        if (bean.getName().toLowerCase().contains(name)) {
                            resultList.add(bean);
                        }
                    }
                }
            } else {
                // Builds a subsequence pattern, e.g. "zs" becomes "[a-z0-9]*z[a-z0-9]*s[a-z0-9]*",
                // which matches "zhangsan".
                char[] keys = name.toCharArray();
                StringBuilder reg = new StringBuilder();
                reg.append("[a-z0-9]*");
                for (char key : keys) {
                    reg.append(key).append("[a-z0-9]*");
                }
                Logcat.e(TAG, "reg=" + reg.toString());
                //全都是英文字符
                Pattern pattern = Pattern.
                        compile(reg.toString());
                for (ContactBean bean : contacts) {
                    if (!TextUtils.isEmpty(name)) {
                        // The pattern only allows lowercase letters and digits, so a pinyin name
                        // with any other character never matches.
                        if (pattern.matcher(bean.getPinyinBean().getPinyinName()).matches()) {
                            resultList.add(bean);

                        }
                    }
                }
            }
        }

        return resultList;
    }

    //getter

    public List<ContactBean> getContacts() {
        return contacts;
    }

    /**
     * 获取呼入电话列表
     *
     * @return CallHistory 列表
     */
    public List<CallHistory> getComingCallHistory() {
        return comingCallHistory;
    }

    /**
     * 获取未接来电列表
     *
     * @return CallHistory 列表
     */
    public List<CallHistory> getMissCallHistory() {
        return missCallHistory;
    }

    /**
     * 获取呼出电话列表
     *
     * @return CallHistory 列表
     */
    public List<CallHistory> getOutCallHistory() {
        return outCallHistory;
    }
}
