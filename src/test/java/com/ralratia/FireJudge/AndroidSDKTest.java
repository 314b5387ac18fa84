/*
 * Runs FireJudge under Robolectric and checks the SDK through logs. The stubs log platform calls
 * under "MiCommplatform" and Lua calls under "Cocos2dxLuaJavaBridge", and toGame parses the Lua
 * calls back into maps. Every test starts from launch, which sets up the activity and then sends
 * the game's loaded event, because answers sent before that are dropped. Pay answers arrive on
 * another thread, so payAnswer polls for them. The stub's static result codes are changed by
 * reflection and restored in finally blocks, because statics outlive each test.
 */
package com.ralratia.FireJudge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralratia.util.AbstractSDK;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class AndroidSDKTest {

    private ActivityController<FireJudge> controller;

    /** What reached the game, read from the engine bridge stand-in's log. */
    public static List<Map<String, String>> toGame() throws Exception {
        List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
        // The log builds up over the whole test, so the n-th message sent to the game is always at
        // index n - 1.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            // Each message reads "functionName json", so the JSON object is the text after the
            // first space.
            JSONObject json = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
            Map<String, String> message = new HashMap<String, String>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.put(key, json.getString(key));
            }
            sent.add(message);
        }
        return sent;
    }

    /**
     * Joins every message under the tag, one per line, so checks can use contains.
     */
    private static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /** Waits for pay's answer, which comes from another thread. */
    private static Map<String, String> payAnswer(int count) throws Exception {
        // Tries 200 times at 50 ms apiece, about 10 seconds in all. count is 1-based and counts
        // every message in the test, so payAnswer(2) waits for the second one.
        for (int i = 0; i < 200; i++) {
            List<Map<String, String>> sent = toGame();
            if (sent.size() >= count) {
                return sent.get(count - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("pay gave no answer; sent: " + toGame());
    }

    @Before
    public void launch() {
        // setup() runs create, start and resume, so those events have already reached the SDK when
        // the test body starts.
        controller = Robolectric.buildActivity(FireJudge.class).setup();
        // Without this loaded event, sendDataToGame drops every answer, as AbstractSDKTest shows.
        AbstractSDK.receiveDataFromGame("{\"type\":\"event\",\"event\":\"loaded\"}");
    }

    @Test
    public void lifecycleReachesTheSdk() {
        FireJudge activity = controller.get();
        assertTrue(logs("MiCommplatform").contains("onMainActivityCreate " + activity));
        controller.newIntent(new Intent("again"));
        // startActivityForResult and then receiveResult make Robolectric call onActivityResult
        // with request code 7.
        activity.startActivityForResult(new Intent("pick"), 7);
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent("picked"));
        controller.pause().stop().restart().destroy();
        // Reads the "SDK" tag, so each event map is expected to be logged in HashMap form, with
        // entries such as event=onStart.
        String events = logs("SDK");
        for (String event : new String[] {"onCreate", "onStart", "onResume", "onNewIntent", "onActivityResult",
                "onPause", "onStop", "onRestart", "onDestroy"}) {
            assertTrue(event, events.contains("event=" + event));
        }
        assertTrue(events.contains("requestCode=7"));
        assertTrue(logs("MiCommplatform").contains("onMainActivityDestory " + activity));
    }

    @Test
    public void loginAndExitAnswerTheGame() throws Exception {
        AbstractSDK.receiveDataFromGame("{\"type\":\"login\"}");
        AbstractSDK.receiveDataFromGame("{\"type\":\"exit\"}");
        // Both answers are already there with no waiting, because the stub calls these listeners
        // on the calling thread.
        List<Map<String, String>> sent = toGame();
        assertEquals(2, sent.size());
        Map<String, String> login = sent.get(0);
        // The account is the stub's numeric uid, which is always at least 1.
        assertTrue(Long.parseLong(login.get("account")) > 0);
        assertTrue(login.get("sign").length() > 0);
        // Map.of equality also fails if the answer holds any extra key.
        assertEquals(Map.of("type", "login", "state", "success", "account", login.get("account"),
                "sign", login.get("sign"), "source", "android"), login);
        assertEquals(Map.of("type", "exit", "state", "success", "source", "android"), sent.get(1));

        // loginCode is a private static of the stub, so reflection is the only way in. A nonzero
        // code makes the stub pass a null account.
        Field loginCode = MiCommplatform.class.getDeclaredField("loginCode");
        loginCode.setAccessible(true);
        loginCode.setInt(null, -12);
        try {
            AbstractSDK.receiveDataFromGame("{\"type\":\"login\"}");
        } finally {
            // Restored in finally because the static survives into later tests that expect a
            // working login.
            loginCode.setInt(null, 0);
        }
        // Index 2, because the two answers above are still in the log.
        assertEquals(Map.of("type", "login", "state", "failure", "source", "android"), toGame().get(2));
    }

    @Test
    public void payPostsTheOrderThenPaysWithXiaomi() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads back the port it bound.
        OrderServer server = new OrderServer(0);
        Field payCode = MiCommplatform.class.getDeclaredField("payCode");
        payCode.setAccessible(true);
        try {
            // init supplies the pid and the URL that pay posts its order to.
            AbstractSDK.receiveDataFromGame("{\"type\":\"init\",\"gamePid\":\"3\",\"orderUrl\":\"" + server.url() + "\"}");
            // These three messages set the account, server and role that the posted order carries.
            AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"login_data\",\"accountId\":\"acc9\"}");
            AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"select_server\",\"serverId\":\"s1\",\"serverName\":\"One\"}");
            AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"enter_game\",\"roleId\":\"r1\",\"roleName\":\"Ann\",\"roleLevel\":\"5\"}");
            // With the stub's default payCode of -18003 the answer is failure, yet the order has
            // already been posted.
            AbstractSDK.receiveDataFromGame("{\"type\":\"pay\",\"goodPrice\":\"6\"}");
            assertEquals(Map.of("type", "pay", "state", "failure", "source", "android"), payAnswer(1));
            assertEquals(1, server.orders.size());
            Map.Entry<String, String> order = server.orders.entrySet().iterator().next();
            JSONObject request = new JSONObject(order.getValue());
            // goodPrice "6" is posted as "6.00" but goes to the platform as amount=6.
            assertEquals("6.00", request.getString("price"));
            assertEquals("YOUR_APP_ID", request.getString("game_id"));
            assertEquals("r1", request.getString("role_id"));
            // The role name is posted as the hex of its bytes: "Ann" gives 416e6e.
            assertEquals("416e6e", request.getString("role_name"));
            assertEquals("s1", request.getString("server_id"));
            assertTrue(request.getString("cpprivateinfo").contains("||account_id||:||acc9||"));
            assertTrue(request.getString("cpprivateinfo").contains("||Pid||:||3||"));
            // The order id returned by the server goes to the platform as cpOrderId.
            assertTrue(logs("MiCommplatform").contains("cpOrderId=" + order.getKey() + " "));
            assertTrue(logs("MiCommplatform").contains("amount=6 "));

            // With code 0 the stub reports the purchase as paid, so the answer turns to success.
            payCode.setInt(null, 0);
            AbstractSDK.receiveDataFromGame("{\"type\":\"pay\",\"goodPrice\":\"6\"}");
            assertEquals(Map.of("type", "pay", "state", "success", "source", "android"), payAnswer(2));

            // The other nonzero code, -18004, also gives a failure answer.
            payCode.setInt(null, -18004);
            AbstractSDK.receiveDataFromGame("{\"type\":\"pay\",\"goodPrice\":\"6\"}");
            assertEquals(Map.of("type", "pay", "state", "failure", "source", "android"), payAnswer(3));
        } finally {
            // Puts back the stub's default code and stops the server even if an assertion failed.
            payCode.setInt(null, -18003);
            server.stop();
        }
    }

    @Test
    public void payWithoutOrderUrlFails() throws Exception {
        // init without an orderUrl leaves pay with nowhere to post the order.
        AbstractSDK.receiveDataFromGame("{\"type\":\"init\"}");
        AbstractSDK.receiveDataFromGame("{\"type\":\"pay\",\"goodPrice\":\"6\"}");
        Map<String, String> answer = payAnswer(1);
        assertEquals("failure", answer.get("state"));
        assertTrue(answer.get("error").length() > 0);
        // The answer is failure with an error text, and the platform's pay is never called.
        assertTrue(logs("MiCommplatform").indexOf("miUniPay") < 0);
    }

    @Test
    public void roleMessagesSubmitTheRole() throws Exception {
        // The server is set once, and every later submit carries s2 and Two.
        AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"select_server\",\"serverId\":\"s2\",\"serverName\":\"Two\"}");
        AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"role_create\",\"firstCreate\":\"true\",\"roleId\":\"r7\",\"roleName\":\"Bo\",\"roleLevel\":\"1\"}");
        AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"enter_game\",\"roleId\":\"r8\",\"roleName\":\"Cy\",\"roleLevel\":\"2\"}");
        // role_levelup keeps the role from enter_game and changes only the level.
        AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"role_levelup\",\"roleLevel\":\"3\",\"oldLevel\":\"2\"}");
        // leave_game clears the role but not the server, so the next level-up submits a null role
        // id and name.
        AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"leave_game\"}");
        AbstractSDK.receiveDataFromGame("{\"type\":\"message\",\"msg\":\"role_levelup\",\"roleLevel\":\"4\"}");
        String[] submitted = logs("MiCommplatform").split("\n");
        List<String> roles = new ArrayList<String>();
        for (String line : submitted) {
            if (line.startsWith("submitRoleData ")) {
                // Each line is cut at " zoneId", so the zone fields, which are not checked, play
                // no part.
                roles.add(line.substring(0, line.indexOf(" zoneId")));
            }
        }
        // role_create, enter_game and the two level-ups submit; select_server and leave_game
        // submit nothing.
        assertEquals(4, roles.size());
        assertEquals("submitRoleData roleId=r7 roleName=Bo level=1 serverId=s2 serverName=Two", roles.get(0));
        assertEquals("submitRoleData roleId=r8 roleName=Cy level=2 serverId=s2 serverName=Two", roles.get(1));
        assertEquals("submitRoleData roleId=r8 roleName=Cy level=3 serverId=s2 serverName=Two", roles.get(2));
        assertEquals("submitRoleData roleId=null roleName=null level=4 serverId=s2 serverName=Two", roles.get(3));
    }
}
