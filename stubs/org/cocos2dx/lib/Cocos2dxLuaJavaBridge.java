// Stand-in for the cocos2d-x engine's Lua-Java bridge (the game's Lua is not here):
// each call to a global Lua function is logged under the tag "Cocos2dxLuaJavaBridge".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        // Logs and returns 0; the engine's version calls into Lua.
        Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
        return 0;
    }
}
