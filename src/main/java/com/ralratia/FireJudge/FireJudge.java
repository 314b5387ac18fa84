/*
 * Forwards every activity lifecycle callback to the AndroidSDK singleton, adding the callback's
 * own data where there is any: the activity on create, the intent on new intent, and the codes
 * plus intent on activity result. Each callback runs the superclass first, so the activity is in
 * its new state before the SDK hears of it. onDestroy is the one exception and tells the SDK
 * first.
 */
package com.ralratia.FireJudge;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.HashMap;

/** The launcher activity: hands each lifecycle callback to the SDK as a type=event map. */
public class FireJudge extends Cocos2dxActivity {

    /** extras: key, value, key, value, ... */
    private static void sendEvent(String event, Object... extras) {
        HashMap<String, Object> argsmap = new HashMap<String, Object>();
        argsmap.put("type", "event");
        argsmap.put("event", event);
        // The bound i + 1 < length drops a trailing key that has no value, so three extras put
        // only the first pair.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            // Extras go in after type and event, so an extra key named "type" or "event" would
            // replace those entries.
            argsmap.put((String) extras[i], extras[i + 1]);
        }
        AndroidSDK.getInstance().handleData(argsmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only onCreate passes the activity itself, and the test expects it to reach the
        // platform's onMainActivityCreate.
        sendEvent("onCreate", "activity", this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sendEvent("onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sendEvent("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendEvent("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendEvent("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        sendEvent("onStop");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendEvent("onNewIntent", "intent", intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two int codes are boxed to Integer, and the intent may be null when the result
        // carries no data.
        sendEvent("onActivityResult", "requestCode", requestCode, "resultCode", resultCode, "intent", data);
    }

    @Override
    protected void onDestroy() {
        // Sent before super.onDestroy(), so the SDK gets the activity while it is still alive.
        sendEvent("onDestroy");
        super.onDestroy();
    }
}
