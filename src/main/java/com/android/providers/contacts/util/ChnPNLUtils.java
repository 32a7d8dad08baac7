/*
 * Looks up a location name (province plus city) for a phone number in a binary table file,
 * preferring the copy in the phone app's data directory over the system copy. getInstance creates
 * the singleton once and has readHeaderInfo read the header counts into static fields, from which
 * the byte size of each table is derived. getPNL reopens the file on every call, reads the tables
 * in file order and indexes them by a number prefix from getCallNumPrefix. Prefixes with a leading
 * 0 go through the telephone-city table; the others go through a prefix header and a per-header
 * block into the mobile-city table. Both paths join a province name to a city name.
 */
package com.android.providers.contacts.util;

import android.util.secutil.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ChnPNLUtils {
    private static ChnPNLUtils sChnPNLUtils = null;
    private static boolean bInitialized = false;

    public static ChnPNLUtils getInstance() {
        // Not synchronized. The header is read only when the instance is first created. If that
        // read fails, the derived buffer sizes stay 0, and later calls return the existing
        // instance without retrying.
        if (sChnPNLUtils == null) {
            sChnPNLUtils = new ChnPNLUtils();
            Log.secD("ChnPNLUtils", "getInstance() => bInitialized = " + bInitialized);

            if (!bInitialized) {
                bInitialized = readHeaderInfo();
            }
        }
        return sChnPNLUtils;
    }

    /**
     * Overwritten from the file header; 31 is only the value before readHeaderInfo succeeds.
     */
    static long mNumofProvince = 31L;
    static long mNumofTelephoneCity = 0;
    static long mNumofMobileCity = 0;
    static long mNumofPrefix = 0;
    private static int mStartPos;
    private static int mProvinceBufSize;
    private static int mTelephoneCityBufSize;
    private static int mMobileCityBufSize;
    private static int mHeaderBufSize;
    private static int mMobileBufSize;

    private static boolean readHeaderInfo() {
        RandomAccessFile ois = null;
        boolean ret = false;

        byte[] buffer4 = new byte[4];
        byte[] buffer32 = new byte[32];
        try {
            File myFile = new File("/data/data/com.android.phone/HomeLocationDB.bin");
            if (myFile.exists()) {
                ois = new RandomAccessFile("/data/data/com.android.phone/HomeLocationDB.bin", "r");
            } else {
                ois = new RandomAccessFile("/system/etc/HomeLocationDB.bin", "r");
            }

            // The leading 4-byte value and the two 32-byte UTF-16LE strings are read only to
            // advance the file position; their values are discarded.
            ois.read(buffer4, 0, 4);
            readUnsignedInt(buffer4);

            ois.read(buffer32, 0, 32);
            new String(buffer32, "UTF-16LE");
            ois.read(buffer32, 0, 32);
            new String(buffer32, "UTF-16LE");

            // The four counts are stored as little-endian unsigned 32-bit values.
            ois.read(buffer4, 0, 4);
            mNumofProvince = readUnsignedInt(buffer4);
            ois.read(buffer4, 0, 4);
            mNumofTelephoneCity = readUnsignedInt(buffer4);
            ois.read(buffer4, 0, 4);
            mNumofMobileCity = readUnsignedInt(buffer4);
            ois.read(buffer4, 0, 4);
            mNumofPrefix = readUnsignedInt(buffer4);

            ret = true;
            Log.secV("ChnPNLUtils", "readHeaderInfo() => mNumofProvince: " + mNumofProvince +
                ", mNumofTelephoneCity: " + mNumofTelephoneCity +
                ", mNumofMobileCity: " + mNumofMobileCity +
                ", mNumofPrefix: " + mNumofPrefix);

            // Each table's byte size is its record count times a fixed record length: 96 per
            // province, 131 per telephone city, 129 per mobile city and 2 per prefix header. The
            // int casts truncate any product beyond int range.
            mProvinceBufSize = (int)((mNumofProvince * 96));
            mTelephoneCityBufSize = (int)(mNumofTelephoneCity * 131);
            mMobileCityBufSize = (int)(mNumofMobileCity * 129);
            mHeaderBufSize = (int)(mNumofPrefix * 2);
            mMobileBufSize = 20000;
            // getPNL seeks to this offset to reach the province table.
            mStartPos = 132;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Little-endian decoding: bytes 0x10, 0x27, 0, 0 give 10000. Masking each byte with 0xff stops
     * sign extension, and a long holds values up to 2^32-1.
     */
    private static long readUnsignedInt(byte[] data0) {
        return (((long)(data0[0] & 0xff)) |
                ((long)(data0[1] & 0xff) << 8) |
                ((long)(data0[2] & 0xff) << 16) |
                ((long)(data0[3] & 0xff) << 24));
    }

    private int readUnsignedShort(byte[] data0) {
        // Little-endian 16-bit decoding: bytes 0x2A, 0x00 give 42.
        return ((data0[0] & 0xff) | ((data0[1] & 0xff) << 8));
    }

    /**
     * A linear scan, not a binary search. Each 131-byte record ends in a 2-byte little-endian
     * code, which is compared with iNum. Returns the index of the first matching record, or -1.
     */
    private int teleBinarySearch(byte[] telephoneCityProvince, int iNum, int count) {
        byte[] buffer2 = new byte[2];
        for (int i = 0; i < count; i++) {
            buffer2[0] = telephoneCityProvince[(i * 131 + 131) - 2];
            buffer2[1] = telephoneCityProvince[(i * 131 + 131) - 1];
            int tempnum = readUnsignedShort(buffer2);
            if (tempnum == iNum) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linearly scans an array of 2-byte little-endian values and returns the position of the first
     * one equal to iNum, or -1. getPNL uses that position to pick a block in the mobile table.
     */
    private int mobileHeaderSearch(byte[] header, int iNum, int count) {
        byte[] buffer2 = new byte[2];
        for (int i = 0; i < count; i++) {
            buffer2[0] = header[i * 2];
            buffer2[1] = header[i * 2 + 1];
            int tempnum = readUnsignedShort(buffer2);
            if (tempnum == iNum) {
                return i;
            }
        }
        return -1;
    }

    /**
     * length must not exceed 128, the size of the scratch buffer. Returns "" if decoding fails.
     */
    private String getBufferUnicodeString(byte[] buffer, int start, int length) {
        byte[] buffer128 = new byte[128];
        byte[] newbuf;

        boolean bReplace;
        int newsize = 0;
        for (int i = 0; i < length; i++) {
            buffer128[i] = buffer[start + i];
        }
        // Stop at the first UTF-16 null character
        for (int i = 0; i < length; i++) {
            // Only even offsets are tested, so a zero high byte of one character and a zero low
            // byte of the next are not taken for a terminator. For example, 32 bytes holding two
            // characters and then zeros give a two-character string.
            bReplace = ((i % 2 == 0) && i < (length - 1) && buffer128[i] == 0 && buffer128[i + 1] == 0) ? true : false;

            if (bReplace) {
                break;
            }
            newsize++;
        }
        newbuf = new byte[newsize];
        for (int i = 0; i < newsize; i++) {
            newbuf[i] = buffer128[i];
        }

        String resultString = "";
        try {
            resultString = new String(newbuf, "UTF-16LE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    private String getCallNumPrefix(String callNum) {
        String callNumPrefix = null;

        if (callNum == null) {
            return null;
        }

        String strCallNum = callNum;
        String s = null;
        int numberLen = strCallNum.length();

        // An empty number throws here.
        switch (strCallNum.charAt(0)) {
            case '0':
                // After a leading 0, a second digit below '3' means a 3-digit prefix ("010..."
                // gives "010"); otherwise it is 4 digits ("0755..." gives "0755"). A number too
                // short for its prefix leaves s null.
                if (numberLen >= 2 && strCallNum.charAt(1) < '3') {
                    if (numberLen >= 3) {
                        s = strCallNum.substring(0, 3);
                    }
                } else if (numberLen >= 4) {
                    s = strCallNum.substring(0, 4);
                }
                break;
            case '+': {
                String strNum;
                // "+86" is stripped, and any other leading "+" loses just the plus sign. The
                // remaining digits then follow the same rules: an area-code prefix after a 0, or
                // the first 7 digits otherwise.
                if (strCallNum.startsWith("+86")) {
                    strNum = strCallNum.substring("+86".length());
                } else {
                    strNum = strCallNum.substring(1);
                }
                numberLen = strNum.length();
                if (numberLen > 0 && strNum.charAt(0) == '0') {
                    if (numberLen >= 2 && strNum.charAt(1) < '3') {
                        if (numberLen >= 3) {
                            s = strNum.substring(0, 3);
                        }
                    } else if (numberLen >= 4) {
                        s = strNum.substring(0, 4);
                    }
                } else {
                    if (numberLen >= 7) {
                        s = strNum.substring(0, 7);
                    }
                }
                break;
            }
            default:
                // A number that does not start with 0 or + uses its first 7 digits, e.g.
                // "13812345678" gives "1381234"; a shorter number gives null.
                if (numberLen >= 7) {
                    s = strCallNum.substring(0, 7);
                }
                break;
        }
        callNumPrefix = s;
        return callNumPrefix;
    }

    /**
     * Returns province plus city. Returns null when the number yields no prefix or the tables have
     * no entry for it, and "" when reading the file fails. getInstance must have run first so that
     * the table sizes are set.
     */
    public String getPNL(String number) throws Exception {
        RandomAccessFile ois = null;

        String callNumPrefix = getCallNumPrefix(number);
        byte[] buffer2 = new byte[2];

        if (callNumPrefix == null) {
            return null;
        }

        boolean mobileNumber = true;
        // A prefix starting with 0 takes the telephone-city path; any other prefix takes the
        // mobile path.
        if (callNumPrefix.charAt(0) == '0') {
            mobileNumber = false;
        }

        // Runs outside the try block, so a prefix containing non-digits throws
        // NumberFormatException to the caller rather than returning "".
        int callNumPrefixInt = Integer.parseInt(callNumPrefix);
        int headerIndex;
        int iCityIndex;
        int lowMobileNum, nMobileHeader;
        String pnlproInfo = null, pnlcityInfo = "";

        try {
            File myFile = new File("/data/data/com.android.phone/HomeLocationDB.bin");
            if (myFile.exists()) {
                ois = new RandomAccessFile("/data/data/com.android.phone/HomeLocationDB.bin", "r");
            } else {
                ois = new RandomAccessFile("/system/etc/HomeLocationDB.bin", "r");
            }

            // After mStartPos the file holds, in order: the province table, the telephone-city
            // table, the mobile-city table, the prefix header array and the mobile blocks of
            // mMobileBufSize bytes each. The reads below rely on that order.
            ois.seek(mStartPos);

            byte[] bufferProvince = new byte[mProvinceBufSize];
            ois.read(bufferProvince, 0, mProvinceBufSize);

            if (!mobileNumber) {
                byte[] telephoneCityProvince = new byte[(int)mTelephoneCityBufSize];
                ois.read(telephoneCityProvince, 0, (int)mTelephoneCityBufSize);

                int telret = teleBinarySearch(telephoneCityProvince, callNumPrefixInt, (int)mNumofTelephoneCity);
                if (telret == -1) {
                    ois.close();
                    return null;
                }

                // The record's first byte is a 1-based province index read as a signed byte. A
                // negative value means no result; 0 means the city name is used alone.
                int proindex = telephoneCityProvince[telret * 131];
                if (proindex < 0) {
                    ois.close();
                    return null;
                } else if (proindex != 0) {
                    // The province name is read from the first 32 bytes of its 96-byte record.
                    pnlproInfo = getBufferUnicodeString(bufferProvince, (proindex - 1) * 96, 32);
                }

                // The city name starts right after the province byte.
                pnlcityInfo = getBufferUnicodeString(telephoneCityProvince, telret * 131 + 1, 32);
            } else {
                // Skip the telephone city table to reach the mobile city table
                long off = ois.getFilePointer() + mNumofTelephoneCity * 131;
                ois.seek(off);

                byte[] mobileCityProvince = new byte[(int)mMobileCityBufSize];
                ois.read(mobileCityProvince, 0, (int)mMobileCityBufSize);

                byte[] headerbuf = new byte[(int)mHeaderBufSize];
                ois.read(headerbuf, 0, (int)mHeaderBufSize);

                // The first three digits of the 7-digit prefix select the header, e.g. "1381234"
                // gives 138.
                nMobileHeader = Integer.parseInt(callNumPrefix.substring(0, 3));
                headerIndex = mobileHeaderSearch(headerbuf, nMobileHeader, (int)mNumofPrefix);

                if (headerIndex < 0) {
                    ois.close();
                    return null;
                }
                byte[] mobilebuf = new byte[mMobileBufSize];
                // Blocks follow the header array in header order, so block h starts h * 20000
                // bytes past the current position.
                off = ois.getFilePointer() + headerIndex * mMobileBufSize;
                ois.seek(off);
                ois.read(mobilebuf, 0, mMobileBufSize);

                // The last four digits index 2-byte entries in the block. "1381234" gives 1234,
                // read from bytes 2468 and 2469. The value is a 1-based mobile-city record number,
                // and 0 means unknown.
                lowMobileNum = callNumPrefixInt % 10000;
                buffer2[0] = mobilebuf[lowMobileNum * 2];
                buffer2[1] = mobilebuf[lowMobileNum * 2 + 1];
                iCityIndex = readUnsignedShort(buffer2);

                if (iCityIndex <= 0) {
                    ois.close();
                    return null;
                }

                // Uses the same province byte rule as the telephone path: negative means no
                // result, and 0 means city only.
                int proindex = mobileCityProvince[(iCityIndex - 1) * 129];
                if (proindex < 0) {
                    ois.close();
                    return null;
                } else if (proindex != 0) {
                    pnlproInfo = getBufferUnicodeString(bufferProvince, (proindex - 1) * 96, 32);
                }

                pnlcityInfo = getBufferUnicodeString(mobileCityProvince, (iCityIndex - 1) * 129 + 1, 32);
            }
        } catch (OutOfMemoryError e) {
            // Lookup failed; report an empty location
            return "";
        } catch (Exception e) {
            // Lookup failed; report an empty location
            return "";
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String strProvince = pnlproInfo;
        String strCity = pnlcityInfo;
        Log.secW("ChnPNLUtils", "strProvince: " + strProvince + ", strCity: " + strCity);

        if (ois != null) {
            ois.close();
        }

        String pnlInfo = "";
        // A null province (index 0) leaves the city alone; province "A" and city "B" give "AB".
        if (strProvince != null && strCity != null) {
            pnlInfo = strProvince + strCity;
        } else if (strCity != null) {
            pnlInfo = strCity;
        }
        return pnlInfo;
    }
}
