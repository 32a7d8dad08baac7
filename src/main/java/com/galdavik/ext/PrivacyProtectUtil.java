/*
 * Asks a system content provider whether an app is blocked from call or contact data, and can
 * broadcast a notice when an access is blocked. checkPrivacyProtect first returns false for
 * packages in WHITE_PACKAGE_LIST. Otherwise it calls the provider at PROTECT_URI with the package
 * name in a Bundle and the protection type as the call argument, then reads the boolean stored
 * under BUNDLE_RESULT. sendPrivacyBroadcast does not depend on that check, so the caller decides
 * when to send it.
 */
package com.galdavik.ext;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 隐私保护工具类
 */
public class PrivacyProtectUtil {
    private static final String TAG = "PrivacyProtectUtil";
    //隐私保护拦截的action
    public static final String PRIVACY_ACTION = "oplus.intent.action.PRIVACY_ACTION_BLOCKED";

    // 拦截后发送广播的包名
    public static final String SECURITY_PACKAGE_NAME = "com.oplus.securitypermission";

    // 隐私保护方案的PROTECT_URI
    public static final Uri PROTECT_URI = Uri.parse("content://com.oplusos.provider.PermissionProvider");

    //隐私保护方案的查询请求
    public static final String METHOD_CHECK_PROTECTED_STATE = "checkProtectedState";

    //隐私保护方案的请求信息
    public static final String BUNDLE_PACKAGE = "packageName";

    //隐私保护方案的返回结果
    public static final String BUNDLE_RESULT = "result";

    // 拨号信息隐私保护类型
    public static final String PROTECTED_TYPE_CALL = "call";

    // 联系人隐私保护类型
    public static final String PROTECTED_TYPE_CONTACT = "contact";

    //包名白名单
    public static final String[] WHITE_PACKAGE_LIST = new String[]{
            "com.android.contacts",
            "com.android.providers.contacts",
            "com.android.server.telecom",
            "com.android.mms",
            "com.oplus.blacklistapp",
            "com.android.phone",
            "com.android.incallui",
            "com.android.calendar",
            "android.uid.systemui"
    };

    /**
     * 检查应用是否受隐私保护
     *
     * @param context 上下文
     * @param packageName 包名
     * @param protectedType 隐私保护类型
     * @return 隐私保护方案返回true且不在白名单时返回true
     */
    public static boolean checkPrivacyProtect(Context context, String packageName, String protectedType) {
        // Stays false unless the provider answers true, so every failure path reports the app as
        // not protected.
        boolean result = false;
        // 白名单判断
        for (int i = 0; i < WHITE_PACKAGE_LIST.length; i++) {
            // The whitelist is checked before the context, so a listed package returns false even
            // with a null context; a null packageName matches no entry and goes on to the
            // provider.
            if (WHITE_PACKAGE_LIST[i].equals(packageName)) {
                return false;
            }
        }
        if (context == null) {
            return false;
        }
        ContentProviderClient client = null;

        try {
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_PACKAGE, packageName);
            // An unstable client keeps a crash of the provider process from taking this process
            // down; it must be closed, which the finally block does on every path, including the
            // early return below.
            client = context.getContentResolver().acquireUnstableContentProviderClient(PROTECT_URI);
            if (client == null) {
                return false;
            }
            // protectedType travels as the call's argument, e.g. PROTECTED_TYPE_CALL or
            // PROTECTED_TYPE_CONTACT, while the package name goes in the extras under
            // BUNDLE_PACKAGE.
            Bundle resultBundle = client.call(METHOD_CHECK_PROTECTED_STATE, protectedType, bundle);
            //隐私保护方案返回result=true时,说明在隐私保护中禁用了该应用
            if (resultBundle != null) {
                // A missing key also yields false.
                result = resultBundle.getBoolean(BUNDLE_RESULT, false);
            }
        } catch (Throwable t) {
            // Any exception or error raised while talking to the provider is logged without
            // detail, and the method returns false.
            Log.e(TAG, "checkPrivacyProtect error.");
        } finally {
            if (client != null) {
                client.close();
            }
        }

        // Debug logging runs after the client is released, and only for calls that got past the
        // whitelist and null-context checks.
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "checkPrivacyProtect " + result + " packageName " + packageName + " protectedType " + protectedType);
        }
        return result;
    }

    /**
     * 发出拦截广播
     *
     * @param context 上下文
     * @param packageName 被拦截的包名
     * @param infoType 拦截的数据类型
     */
    public static void sendPrivacyBroadcast(Context context, String packageName, String infoType) {
        // The intent is made explicit by limiting it to SECURITY_PACKAGE_NAME; the literal
        // "packageName" extra key matches BUNDLE_PACKAGE.
        Intent intent = new Intent(PrivacyProtectUtil.PRIVACY_ACTION);
        intent.setPackage(SECURITY_PACKAGE_NAME);
        intent.putExtra("packageName", packageName);
        intent.putExtra("infoType", infoType);
        // Only receivers holding the named permission get the intent; context must be non-null
        // here, since unlike checkPrivacyProtect there is no guard.
        context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
    }
}
