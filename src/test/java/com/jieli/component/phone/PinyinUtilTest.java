/*
 * Checks PinyinUtil on a mixed name. The full pinyin is lowercased with the Latin letters
 * appended, a second form merges zh into z (zhang becomes zang), and the initials are taken after
 * that merge plus the Latin part, as 张 gives z, 三 gives s and Li stays li.
 */
package com.jieli.component.phone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilTest {

    @Test
    public void similarSoundsAreMergedAndInitialsTakenAfterTheMerge() {
        PinyinBean bean = PinyinUtil.getPinYin("张三Li");
        assertEquals("zhangsanli", bean.getPinyinName());
        assertEquals("zansanli", bean.getPinyinNameWithNoMatch());
        assertEquals("zsli", bean.getLetterName());
    }
}
