/*
 * Decodes each JSON text from Lua into a map of strings and passes it to the subclass's
 * handleData. The subclass answers through sendDataToGame, which encodes its map as JSON and calls
 * the Lua global. The constructor keeps the newest instance in a static, so every incoming message
 * goes to the last subclass built. Outgoing messages are dropped with a warning until
 * setNativeState(true); the tests show that the game's "loaded" event sets it.
 */
package com.ralratia.util;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The bridge between the game's Lua and the one platform SDK: messages both ways are flat maps of
 * strings, JSON objects on the wire.
 */
public abstract class AbstractSDK {

    private static final String TAG = "SDK";
    /** The game's global Lua function that takes each message from Java. */
    private static final String GAME_FUNCTION = "receiveDataFromNative";

    private static AbstractSDK sdkInstance = null;
    private boolean nativeState = false;

    protected AbstractSDK() {
        // If receiveDataFromGame runs before any subclass is built, sdkInstance is null and the
        // call throws NullPointerException.
        sdkInstance = this;
    }

    /** Called by the game's Lua with one JSON object of strings. */
    public static void receiveDataFromGame(String data) {
        HashMap<String, String> argsmap = new HashMap<String, String>();
        try {
            // Text that is not a JSON object, such as a bare word or an array, throws here. A
            // JSONException from getString also drops the whole message, not just that key.
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                argsmap.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Dropped, not a JSON object: " + data);
            return;
        }
        sdkInstance.handleData(argsmap);
    }

    protected void sendDataToGame(HashMap argsmap) {
        // The JSON is built before the check so that a dropped message can still be logged in
        // full.
        String json = new JSONObject(argsmap).toString();
        if (!nativeState) {
            Log.w(TAG, "Dropped, the game is not loaded: " + json);
            return;
        }
        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(GAME_FUNCTION, json);
    }

    protected void setNativeState(boolean state) {
        nativeState = state;
    }

    protected abstract void handleData(HashMap argsmap);
}
