// Stand-in for the vendor's number helpers (miui.telephony.PhoneNumberUtils): parses a number with the platform's phone-number library; its network and post-dial portions.
package miui.telephony;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberUtils {
    /** The kind of a SIP address, whose whole text is its network portion. */
    public static final int TYPE_SIP_ADDRESS = 3;

    /** The dialable part before any pause or wait; a SIP address as it is. */
    public static String extractNetworkPortion(String number, int type) {
        if (type == TYPE_SIP_ADDRESS) {
            return number;
        }
        return android.telephony.PhoneNumberUtils.extractNetworkPortion(number);
    }

    public static String extractPostDialPortion(String number) {
        return android.telephony.PhoneNumberUtils.extractPostDialPortion(number);
    }

    public static class PhoneNumber {
        private static final int CHINA_COUNTRY_CODE = 86;
        private final int mCountryCode;

        private PhoneNumber(int countryCode) {
            mCountryCode = countryCode;
        }

        /** A number without a country code is read as a Chinese one. */
        public static PhoneNumber parse(CharSequence number) {
            try {
                return new PhoneNumber(
                        PhoneNumberUtil.getInstance().parse(number.toString(), "CN").getCountryCode());
            } catch (NumberParseException e) {
                return new PhoneNumber(0);
            }
        }

        public boolean isChineseNumber() {
            return mCountryCode == CHINA_COUNTRY_CODE;
        }
    }
}
