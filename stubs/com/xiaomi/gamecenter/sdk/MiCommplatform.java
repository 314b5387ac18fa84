// Stand-in for the Xiaomi game-center SDK's platform (sign-in and billing services, not rebuilt):
// login signs in a local account (only test code makes it fail), exit is confirmed, pay answers unpaid
// (-18003); the rest is logged under the tag "MiCommplatform".
package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform instance = new MiCommplatform();

    /** What miUniPay answers: -18003, unpaid. Only test code sets it otherwise. */
    private static int payCode = -18003;

    /** What miLogin answers: 0, signed in. Only test code sets it otherwise. */
    private static int loginCode = 0;

    /** The local account: a numeric uid, made once. */
    private final String uid = Integer.toString(1 + new Random().nextInt(Integer.MAX_VALUE - 1));

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void miLogin(Context context, OnLoginProcessListener listener) {
        // Answers at once with loginCode and a new random session id, without the sign-in screen
        // the real SDK shows.
        listener.finishLoginProcess(loginCode,
                loginCode == 0 ? new MiAccountInfo(uid, UUID.randomUUID().toString()) : null);
    }

    public void miAppExit(Context context, OnExitListner listener) {
        listener.onExit(10001);
    }

    public void miUniPay(Context context, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + buyInfo);
        // Calls back at once on the calling thread with the fixed payCode and shows no payment
        // screen, unlike the real SDK.
        listener.finishPayProcess(payCode);
    }

    public void submitRoleData(Context context, RoleData roleData) {
        Log.i(TAG, "submitRoleData " + roleData);
    }

    public void onMainActivityCreate(Context context) {
        Log.i(TAG, "onMainActivityCreate " + context);
    }

    public void onMainActivityDestory(Context context) {
        Log.i(TAG, "onMainActivityDestory " + context);
    }
}
