/*
 * Finds this device's model, operator and release group by matching the build product property
 * against a fixed table, and keeps them in static fields when the class loads. Group checks
 * compare positions in SEQUENTIAL_GROUPS, not the group strings themselves. A second static block
 * maps the Android release string to a version label.
 */
package com.android.providers.contacts;

import android.os.SystemProperties;
import android.text.TextUtils;

public class DeviceInfo {
    private static String mModel;
    private static String mOperator;
    private static String mGroup;
    /**
     * The array order is the release sequence that isPreviousGroup uses, so an entry's index
     * matters more than its text.
     */
    private static final String[] SEQUENTIAL_GROUPS = {
        "454647"
        ,"484950"
        ,"44"
        ,"51"
        ,"52"
        ,"565758"
        ,"59"
        ,"606162"
        ,"55"
        ,"63"
	,"65"
        ,"67"
        ,"64"
        ,"70"
    };
    /**
     * Each row holds a model name, its operator and its group; every group listed here also
     * appears in SEQUENTIAL_GROUPS.
     */
    private static final String[][] DEVICES = {
/*################################################################################
                Model Name  Operator    Group
##################################################################################*/
                { "EF44S",  "SKT",      "44" },
                { "EF45K",  "KT",       "454647" },
                { "EF46L",  "LGU",      "454647" },
                { "EF47S",  "SKT",      "454647" },
                { "EF48S",  "SKT",      "484950" },
                { "EF49K",  "KT",       "484950" },
                { "EF50L",  "LGU",      "484950" },
                { "EF51S",  "SKT",      "51" },
                { "EF51K",  "KT",       "51" },
                { "EF51L",  "LGU",      "51" },
                { "EF52S",  "SKT",      "52" },
                { "EF52K",  "KT",       "52" },
                { "EF52L",  "LGU",      "52" },
                { "EF56S",  "SKT",      "565758" },
                { "EF57K",  "KT",       "565758" },
                { "EF58L",  "LGU",      "565758" },
                { "EF59S",  "SKT",      "59" },
                { "EF59K",  "KT",       "59" },
                { "EF59L",  "LGU",      "59" },
                { "EF60S",  "SKT",      "606162" },
                { "EF61K",  "KT",       "606162" },
                { "EF62L",  "LGU",      "606162" },
                { "EF55S",  "SKT",      "55" },
                { "EF55K",  "KT",       "55" },
                { "EF55L",  "LGU",      "55" },
                { "EF63S",  "SKT",      "63" },
                { "EF63K",  "KT",       "63" },
                { "EF63L",  "LGU",      "63" },
                { "EF65S",  "SKT",      "65" },
                { "EF67S",  "SKT",      "67" },
                { "EF67K",  "KT",       "67" },
                { "EF67L",  "LGU",      "67" },
                { "EF64S",  "SKT",      "64" },
                { "EF70S",  "SKT",      "70" },
                { "EF70K",  "KT",       "70" },
                { "EF70L",  "LGU",      "70" },
    };

    static {
        // When the property is unset, "EF63S" is used. A model with no match in the table leaves
        // all three fields null.
        String model = SystemProperties.get("ro.build.product", "EF63S");
        for (int i=DEVICES.length-1; i>=0; i--) {
            if (DEVICES[i][0].equalsIgnoreCase(model)) {
                mModel = DEVICES[i][0];
                mOperator = DEVICES[i][1];
                mGroup = DEVICES[i][2];
                break;
            }
        }
    }

    public static boolean equalsOperator(String opt) {
        // An empty argument returns false, and so does any argument when mOperator is null,
        // because equalsIgnoreCase(null) is false.
        return TextUtils.isEmpty(opt) ? false : opt.equalsIgnoreCase(mOperator);
    }

    /**
     * Returns true when this device's group comes earlier in the sequence than checkedGroup. With
     * mGroup "51" (index 3), "52" (index 4) gives true and "44" (index 2) gives false. An unknown
     * mGroup keeps grpIndex at -1, so any listed checkedGroup gives true.
     */
    public static boolean isPreviousGroup(String checkedGroup) {
	boolean result = false;

        if (TextUtils.isEmpty(checkedGroup))
		return result;

	int grpIndex = -1;
	int ckgIndex = -1;

	for(int idx = 0; idx < SEQUENTIAL_GROUPS.length; idx++) {
            // Matching the device's own group first means a checkedGroup equal to mGroup never
            // sets ckgIndex, so an equal group returns false.
            if (SEQUENTIAL_GROUPS[idx].equalsIgnoreCase(mGroup))
	        grpIndex = idx;
            else if (checkedGroup.equalsIgnoreCase(SEQUENTIAL_GROUPS[idx]))
		ckgIndex = idx;

	    if (grpIndex != -1 && ckgIndex != -1)
		break;
	}

	if (grpIndex < ckgIndex)
            result = true;

	return result;
    }

    /**
     * Also true for an empty or unlisted checkedGroup, since isPreviousGroup returns false in
     * those cases.
     */
    public static boolean equalsOrNextGroup(String checkedGroup) {
	return !isPreviousGroup(checkedGroup);
    }

    private static String mVersion;
    static {
        String tempVersion = SystemProperties.get("ro.build.version.release", "Kitkat44");
        // The match is by prefix, so "4.4.2" becomes "Kitkat44", and any release outside 4.1 to
        // 4.4, such as "5.0", becomes "IceCream40".
        mVersion = tempVersion.startsWith("4.4") ? "Kitkat44": tempVersion.startsWith("4.3") ? "Jellybean43" : tempVersion.startsWith("4.2") ? "Jellybean42" : tempVersion.startsWith("4.1") ? "Jellybean41" : "IceCream40";
    }
}
