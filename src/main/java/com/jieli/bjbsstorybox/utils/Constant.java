/*
 * Holds app-wide constants: a request timeout, string keys, a volume step and folder names. The
 * folder names appear once as a single newline-joined string and again as arrays that group them
 * by subject and by age. A name can sit in several arrays at once.
 */
package com.jieli.bjbsstorybox.utils;

public class Constant {
    /**
     * 50 * 1000 is a compile-time constant equal to 50000.
     */
    public static final int HTTP_REQUEST_TIMEOUT = 50 * 1000;
    //info:KEY
    public static final String KEY_STRING_CURRENT_FLODER = "KEY_STRING_CURRENT_FLODER";
    /**
     * Each key's value is the same text as its name. Changing the text would stop it matching any
     * value already stored under the old string.
     */
    public static final String KEY_SCHEDULES = "KEY_SCHEDULES";
    public static final String KEY_CURRENT_FLODER_POSITION = "KEY_CURRENT_FLODER_POSITION";
    public static final String KEY_CURRENT_FLODER_TYPE = "KEY_CURRENT_FLODER_TYPE";
    public static final String KEY_COMMON_ACTIVITY_TITLE = "KEY_COMMON_ACTIVITY_TITLE";
    public static final String KEY_INFLATE_VIEW_ID = "KEY_INFLATE_VIEW_ID";
    /**
     * Unlike the keys above, this value is lowercase and differs from its constant name.
     */
    public static final String MEDIA_PLAY_MODE = "media_play_mode"; //播放模式
    //info:设备音量
    public static final int DEVICE_VOLUME_STEP = 1; //调整设备音量的步间值.1级/step
    /**
     * Every name, the last included, ends in "\n". Splitting with String.split("\n") therefore
     * yields one entry per name, because split drops the trailing empty string.
     */
    public static final String ALL_FOLDER = "润心音乐\n" + "儿歌童谣\n" + "论语\n" + "大学\n" + "中庸\n" + "老子\n" + "孟子\n" + "易经\n" + "诗经\n" + "蒙求\n" +
            "孝经\n" + "龙文鞭影\n" + "增广贤文\n" + "治家格言\n" + "声律启蒙\n" + "笠翁对韵\n" + "左传\n" + "庄子\n" + "尚书\n" + "周书\n" + "礼记史记\n" +
            "孙子兵法\n" + "三十六计\n" + "幼学琼林\n" + "黄帝内经\n" + "经典一\n" + "诗品\n" + "中华字经\n" + "常礼举要\n" + "弟子规\n" + "千字文\n" +
            "三字经\n" + "百家姓\n" + "诗词\n" + "学校文言文\n" + "英文诗歌\n" + "英文经典\n" + "现代英语\n" + "四大名著\n" + "故事百科\n" + "百科知识大全\n" + "国学童音跟读\n" + "国学译文解读\n"
            + "小学英语\n" + "小学语文\n" + "初中语文\n" + "初中英语\n" + "拓展国学内容\n" + "拓展英语内容\n" + "拓展百科内容\n";

    /**
     * Overlaps the other groups: "诗词" is also the only entry of POEM_FOLDERS. Membership tests
     * against these arrays can match more than one category.
     */
    public static final String[] CHINESE_FOLDERS = new String[]{"论语", "大学", "中庸", "老子", "孟子", "易经", "诗经", "蒙求", "孝经", "龙文鞭影",
            "增广贤文", "治家格言", "声律启蒙", "笠翁对韵", "左传", "庄子", "尚书", "周书", "礼记史记", "孙子兵法", "三十六计", "幼学琼林", "黄帝内经", "经典一",
            "诗品", "中华字经", "常礼举要", "弟子规", "千字文", "三字经", "百家姓", "劝学", "诗词", "拓展国学内容", "国学童音跟读",
            "国学译文解读"};
    public static final String[] MUSIC_FOLDERS = new String[]{"润心音乐"};
    public static final String[] POEM_FOLDERS = new String[]{"诗词"};
    public static final String[] ENGLISH_FOLDERS = new String[]{"英文经典", "英文诗歌", "现代英语", "拓展英语内容"};
    public static final String[] BAIKE_FOLDERS = new String[]{"四大名著", "故事百科", "百科知识大全", "拓展百科内容"};

    public static final String[] CHILD_MUSIC_FOLDERS = new String[]{"儿歌童谣"};
    /**
     * Holds the same names as ENGLISH_FOLDERS except "现代英语".
     */
    public static final String[] WEST_CLASS_FOLDERS = new String[]{"英文经典", "英文诗歌", "拓展英语内容"};
    public static final String[] KEWEN_FOLDERS = new String[]{"小学英语", "小学语文", "初中语文", "初中英语", "小学课文", "学校文言文"};

    /**
     * The age arrays overlap heavily. AGE_SIX is the longest, and AGE_THIRTY omits "儿歌童谣", which
     * the other three include.
     */
    public static final String[] AGE_TWO = new String[]{"润心音乐", "儿歌童谣", "论语", "大学", "中庸", "老子", "诗经", "蒙求", "孝经", "龙文鞭影",
            "增广贤文", "治家格言", "声律启蒙", "笠翁对韵", "弟子规", "千字文", "三字经", "百家姓"};
    public static final String[] AGE_THREE = new String[]{"润心音乐", "儿歌童谣", "论语", "大学", "中庸", "老子", "孟子", "易经", "诗经",
            "笠翁对韵", "左传", "庄子", "尚书", "周书", "礼记史记", "孙子兵法", "三十六计", "幼学琼林", "黄帝内经", "经典一", "诗品", "中华字经", "常礼举要",
            "弟子规", "千字文", "三字经", "百家姓", "劝学", "诗词", "英文诗歌", "英文经典", "现代英语", "故事百科", "百科知识大全"};
    public static final String[] AGE_SIX = new String[]{"润心音乐", "儿歌童谣", "论语", "大学", "中庸", "老子", "孟子", "易经", "诗经",
            "蒙求", "孝经", "龙文鞭影", "增广贤文", "治家格言", "声律启蒙", "笠翁对韵", "左传", "庄子", "尚书", "周书", "礼记史记", "孙子兵法", "三十六计",
            "幼学琼林", "黄帝内经", "经典一", "诗品", "中华字经", "常礼举要", "弟子规", "千字文", "三字经", "百家姓", "劝学", "诗词", "学校文言文", "拓展国学内容",
            "国学童音跟读", "国学译文解读", "英文诗歌", "英文经典", "现代英语", "拓展英语内容", "四大名著", "故事百科", "百科知识大全", "拓展百科内容",
            "小学英语", "小学语文", "其余内容"};
    public static final String[] AGE_THIRTY = new String[]{"润心音乐", "论语", "大学", "中庸", "老子", "孟子", "易经", "诗经",
            "庄子", "尚书", "周书", "礼记史记", "孙子兵法", "三十六计", "黄帝内经", "国学译文解读", "英文经典", "拓展英语内容",
            "四大名著", "初中语文", "初中英语"};
}
