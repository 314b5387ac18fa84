// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here):
// an Activity that keeps the running instance as the static context, nothing more.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only stores the context; the engine's activity also sets up rendering.
        sContext = this;
    }
}
