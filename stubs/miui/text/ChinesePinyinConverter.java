// Stand-in for the vendor's pinyin converter (miui.text): readings of Chinese characters through the project's HanziToPinyin (the platform's ICU transliterator), and pinyin written in Bopomofo.
package miui.text;

import com.android.providers.contacts.HanziToPinyin;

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

    private static final String[][] INITIALS = {{"zh", "\u3113"}, {"ch", "\u3114"},
            {"sh", "\u3115"}, {"b", "\u3105"}, {"p", "\u3106"}, {"m", "\u3107"}, {"f", "\u3108"},
            {"d", "\u3109"}, {"t", "\u310A"}, {"n", "\u310B"}, {"l", "\u310C"}, {"g", "\u310D"},
            {"k", "\u310E"}, {"h", "\u310F"}, {"j", "\u3110"}, {"q", "\u3111"}, {"x", "\u3112"},
            {"r", "\u3116"}, {"z", "\u3117"}, {"c", "\u3118"}, {"s", "\u3119"}};
    private static final String[][] RHYMES = {{"", ""}, {"a", "\u311A"}, {"o", "\u311B"},
            {"e", "\u311C"}, {"ai", "\u311E"}, {"ei", "\u311F"}, {"ao", "\u3120"},
            {"ou", "\u3121"}, {"an", "\u3122"}, {"en", "\u3123"}, {"ang", "\u3124"},
            {"eng", "\u3125"}, {"n", "\u3123"}, {"ng", "\u3125"}};

    /**
     * Writes a toneless pinyin syllable in Bopomofo into sb (emptied first) and returns it; a
     * syllable it cannot read is written as it is.
     */
    public StringBuilder convertPinyin2Bopomofo(String pinyin, StringBuilder sb) {
        sb.setLength(0);
        String s = pinyin.toLowerCase(Locale.ROOT).replace("u:", "v").replace('\u00FC', 'v');
        if (s.equals("er")) {
            return sb.append('\u3126');
        }
        if (s.startsWith("yu")) {
            s = "v" + s.substring(2);
        } else if (s.startsWith("yi")) {
            s = "i" + s.substring(2);
        } else if (s.startsWith("y")) {
            s = "i" + s.substring(1);
        } else if (s.startsWith("wu")) {
            s = "u" + s.substring(2);
        } else if (s.startsWith("w")) {
            s = "u" + s.substring(1);
        }
        String initial = "";
        for (String[] p : INITIALS) {
            if (s.startsWith(p[0]) && s.length() > p[0].length()) {
                initial = p[0];
                sb.append(p[1]);
                s = s.substring(p[0].length());
                break;
            }
        }
        if ("jqx".contains(initial) && !initial.isEmpty() && s.startsWith("u")) {
            s = "v" + s.substring(1);
        }
        if (s.equals("iu")) {
            s = "iou";
        } else if (s.equals("ui")) {
            s = "uei";
        } else if (s.equals("un")) {
            s = "uen";
        }
        if (s.equals("i") && (initial.equals("zh") || initial.equals("ch") || initial.equals("sh")
                || initial.equals("r") || initial.equals("z") || initial.equals("c")
                || initial.equals("s"))) {
            return sb;
        }
        char medial = 0;
        if (s.equals("iong")) {
            medial = '\u3129';
            s = "ng";
        } else if (s.equals("ong")) {
            medial = '\u3128';
            s = "ng";
        } else if (s.startsWith("i")) {
            medial = '\u3127';
            s = s.substring(1);
        } else if (s.startsWith("u")) {
            medial = '\u3128';
            s = s.substring(1);
        } else if (s.startsWith("v")) {
            medial = '\u3129';
            s = s.substring(1);
        }
        String rhyme = null;
        if (medial != 0 && medial != '\u3128' && s.equals("e")) {
            rhyme = "\u311D";
        } else {
            for (String[] r : RHYMES) {
                if (r[0].equals(s)) {
                    rhyme = r[1];
                    break;
                }
            }
        }
        if (rhyme == null || (medial == 0 && rhyme.isEmpty() && initial.isEmpty())) {
            sb.setLength(0);
            return sb.append(pinyin);
        }
        if (medial != 0) {
            sb.append(medial);
        }
        return sb.append(rhyme);
    }
}
