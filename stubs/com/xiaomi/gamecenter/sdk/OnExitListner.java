// Stand-in for the Xiaomi game-center SDK (not rebuilt): the exit callback.
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
