package com.galdavik.ext;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search keys the special-number insert stores: pinyin, where each syllable starts (the
 * initials), the source position of each letter, keypad digits and NT9 keys.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTableHelperTest {

    @Test
    public void searchDataOfAChineseAndALatinName() {
        assertEquals("[zhangsan , 0_5_ , 0_0_0_0_0_1_1_1_ , 94264726 , 0J4264_1H26_ ]",
                SearchTableHelper.getSearchData("张三").toString());
        assertEquals("[annlee , 0_3_ , 0_1_2_4_5_6_ , 266533 , 0C66_4F33_ ]",
                SearchTableHelper.getSearchData("Ann Lee").toString());
    }

    @Test
    public void everyReadingOfEachPolyphoneGivesAVariant() {
        assertEquals("[zengle zengyue cengle cengyue , 0_4_ 0_4_ 0_4_ 0_4_ ,"
                + " 0_0_0_0_1_1_ 0_0_0_0_1_1_1_ 0_0_0_0_1_1_ 0_0_0_0_1_1_1_ ,"
                + " 936453 9364983 236453 2364983 , 0J364_1F3_ 0J364_1J83_ 0C364_1F3_ 0C364_1J83_ ]",
                SearchTableHelper.getSearchData("曾乐").toString());
    }
}
