/*
 * Checks the base bridge: nothing reaches Lua before the game's loaded event, text that is not a
 * JSON object is dropped, and MD5Util gives lower-case hex. launch builds the activity so that
 * AndroidSDK exists, then clears the loaded flag so each test starts unloaded whatever an earlier
 * test left. The test sits in AbstractSDK's package so it can call the protected setNativeState.
 */
package com.ralratia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralratia.FireJudge.AndroidSDK;
import com.ralratia.FireJudge.AndroidSDKTest;
import com.ralratia.FireJudge.FireJudge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AbstractSDKTest {

    @Before
    public void launch() {
        Robolectric.buildActivity(FireJudge.class).setup();
        AndroidSDK.getInstance().setNativeState(false);
    }

    @Test
    public void nothingReachesTheGameBeforeLoaded() throws Exception {
        AbstractSDK.receiveDataFromGame("{\"type\":\"logout\"}");
        // The logout answer was dropped rather than logged under the bridge tag, so nothing was
        // recorded.
        assertTrue(AndroidSDKTest.toGame().isEmpty());
        AbstractSDK.receiveDataFromGame("{\"type\":\"event\",\"event\":\"loaded\"}");
        AbstractSDK.receiveDataFromGame("{\"type\":\"logout\"}");
        // Index 0, because the first logout answer never reached the log.
        assertEquals(Map.of("type", "logout", "state", "success", "source", "android"),
                AndroidSDKTest.toGame().get(0));
    }

    @Test
    public void textThatIsNotAJsonObjectIsDropped() throws Exception {
        AbstractSDK.receiveDataFromGame("{\"type\":\"event\",\"event\":\"loaded\"}");
        AbstractSDK.receiveDataFromGame("logout");
        // A JSON array is valid JSON but not an object, so it is dropped as well.
        AbstractSDK.receiveDataFromGame("[\"logout\"]");
        assertTrue(AndroidSDKTest.toGame().isEmpty());
    }

    @Test
    public void md5IsLowerCaseHexOfUtf8() {
        assertEquals("df3bbd5232a0efdd0823a3d7deb058fd", MD5Util.getMD5String("火"));
    }
}
