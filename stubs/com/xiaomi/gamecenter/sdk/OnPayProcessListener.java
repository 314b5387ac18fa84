// Stand-in for the Xiaomi game-center SDK (billing service, not rebuilt): the pay callback.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
