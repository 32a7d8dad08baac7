// Stand-in for the vendor's pinyin converter (miui.text): readings of Chinese characters through the project's HanziToPinyin (the platform's ICU transliterator), and pinyin written in Bopomofo.
package miui.text;

import com.android.providers.contacts.HanziToPinyin;
import com.galdavik.ext.ContactsForeignStringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ChinesePinyinConverter {
    private static ChinesePinyinConverter sInstance;

    /** A piece of a name: 1 a run of Latin letters or digits, 2 a Chinese character, 3 anything else. */
    public static class Token {
        public int type;
        public String source;
        public String target;
        /** All readings of a character with several; null when it has one (in target). */
        public String[] polyPhones;
    }

    public static synchronized ChinesePinyinConverter getInstance() {
        if (sInstance == null) {
            sInstance = new ChinesePinyinConverter();
        }
        return sInstance;
    }

    /**
     * Splits the text into tokens, as the project's HanziToPinyin does, with the readings in lower
     * case. The transliterator gives one reading for a character, so polyPhones stays null whatever
     * the flags ask.
     */
    public ArrayList<Token> get(String input, boolean fullSentence, boolean polyPhones) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        for (HanziToPinyin.Token h : HanziToPinyin.getInstance().getTokens(input)) {
            Token t = new Token();
            t.type = h.type;
            t.source = h.source;
            t.target = h.type == HanziToPinyin.Token.PINYIN ? h.target.toLowerCase(Locale.ROOT) : h.target;
            tokens.add(t);
        }
        return tokens;
    }

    /**
     * Writes a toneless pinyin syllable in Bopomofo into sb (emptied first) and returns it, as the
     * project's HanziToPinyin reads it; a syllable it cannot read is written as it is.
     */
    public StringBuilder convertPinyin2Bopomofo(String pinyin, StringBuilder sb) {
        sb.setLength(0);
        String zhuyin = HanziToPinyin.getZhuyinFromPinyin(pinyin);
        return sb.append(ContactsForeignStringUtils.ZHUYIN_DEFAULT.equals(zhuyin) ? pinyin : zhuyin);
    }
}
