/*
 * Connects the game to the MiCommplatform platform SDK through a single shared instance. The game
 * sends maps into handleData, which dispatches on their "type" value to the game* handlers; each
 * handler reports back through an sdk* method, which tags "type" and "source" and hands the map to
 * sendDataToGame. The handlers build up state in fields: URLs from init, account and server from
 * messages, role details from enter_game, and the activity and app id from the onCreate event. A
 * purchase reads all of that state, so onCreate, init and enter_game must arrive before pay.
 * Payment first posts a signed order to the game's own server on a worker thread, then opens the
 * platform pay flow with the order id it gets back.
 */
package com.ralratia.FireJudge;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ralratia.util.AbstractSDK;
import com.ralratia.util.MD5Util;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.RoleData;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds all session state; the game reaches it through getInstance.
 */
public class AndroidSDK extends AbstractSDK {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same fields.
     */
    private static final AndroidSDK _sdk_instance = new AndroidSDK();
    /**
     * Set by the onCreate event and cleared by onDestroy; gamePay passes it as the activity for
     * miUniPay.
     */
    private FireJudge gameActivity = null;
    private ApplicationInfo appInfo=null;
    // SDK Section
    private static String APPID = null;
    private static String APPKEY = null;

    /**
     * Filled by gameInit; while orderUrl is null, getOrderInfo skips the network call and every
     * pay attempt reports failure.
     */
    private String gamePid = null;
    private String orderUrl = null;
    private String notifyUrl = null;
    private String orderUrlExtra = null;
    private String notifyUrlExtra = null;

    /**
     * Set by the login_data and select_server messages and cleared by gameLogout; serverId is part
     * of the order signature.
     */
    private String accountName = null;
    private String accountId = null;
    private String serverName = null;
    private String serverId = null;

    /**
     * Role fields are filled by enter_game, partly updated by role_levelup and read by gamePay
     * when it builds the order and the pay extras.
     */
    private String roleName = null; //玩家角色名词
    private String createTime = null;// 创建时间
    private String roleId = null;//玩家角色ID
    private String roleLevel = null;//玩家角色等级
    private String roleVipLevel = null;//玩家角色VIP等级
    private String roleMoney = null;//玩家角色拥有的游戏币
    private String roleLeague = null;//联盟
    private String roleGold = null; //游戏币

    public static AndroidSDK getInstance(){
        return _sdk_instance;
    }

    /**
     * Sends param as a UTF-8 JSON POST body and parses the reply as JSON; it blocks on network I/O
     * and returns null on any exception, so callers only need a null check.
     */
    public static JSONObject postJsonHttp(String urlpath, JSONObject param) {
        OutputStream outs = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        try {
            byte[] jbytes = param.toString().getBytes("UTF-8");
            URL url = new URL(urlpath);
            // Length is the UTF-8 byte count, not the character count; a two-byte character such
            // as "é" adds 2.
            String contentLen = String.valueOf(jbytes.length);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "GeneralUploadApplication");
            conn.setRequestProperty("Content-Type",
                    "application/json");
            conn.setRequestProperty("Content-Length", contentLen);
            conn.connect();
            outs = conn.getOutputStream();
            outs.write(jbytes);
            outs.flush();
            outs.close();
            JSONObject resultobj = null;
            StringBuffer respbuff = new StringBuffer("");
            // On any status other than 200 the buffer stays empty, so the JSONObject parse below
            // throws and the method returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream(), "UTF-8"));
                String lines = null;
                while ((lines = reader.readLine()) != null) {
                    respbuff.append(lines);
                    // A newline is added after each line so line breaks in the reply survive into
                    // the parsed text.
                    respbuff.append('\n');
                }
                reader.close();
                reader = null;
            }
            conn.disconnect();
            conn = null;
            resultobj = new JSONObject(respbuff.toString());
            return resultobj;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outs != null)
                    outs.close();
                if (reader != null)
                    reader.close();
                if (conn != null)
                    conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Emits each UTF-8 byte as two lowercase hex digits; for example "A" gives "41" and "é" (bytes
     * C3 A9) gives "c3a9". A null text throws NullPointerException, because only the encoding
     * exception is caught.
     */
    public static String toHexString(String text) {
        StringBuffer sb = new StringBuffer("");
        try {
            byte[] bytebuff = text.getBytes("UTF-8");
            for (byte b : bytebuff) {
                // Masking turns a negative byte into 0 to 255; for example -61 becomes 195, which
                // prints as "c3".
                int pv = b & 0x00ff;
                // Pads values below 16 so every byte takes two characters; 10 becomes "0a", not
                // "a".
                if (pv < 16)
                    sb.append('0');
                sb.append(Integer.toHexString(pv));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    //生成回调信息：账号Id,角色名称,角色Id,平台Id,服务器Id
    public String buildCallbackInfo() {
        // Builds JSON-shaped text that uses "||" where quotes would go, with null fields written
        // as "null". For example, accountId "12", roleName "A", roleId "7", gamePid "3" and
        // serverId "1" give
        // {||account_id||:||12||,||role_name||:||41||,||role_id||:||7||,||Pid||:||3||,||server_id||:||1||}.
        return "{" + "||account_id||:||" + accountId + "||,"
                + "||role_name||:||" + toHexString(roleName) + "||,"
                + "||role_id||:||" + roleId + "||,"
                + "||Pid||:||" + gamePid + "||,"
                + "||server_id||:||" + serverId + "||" + "}";
    }

    /**
     * Asks the game's order server for an order. It returns the server's JSON reply, or null when
     * orderUrl is unset, when the post fails, or when roleName is null, since toHexString then
     * throws into the generic catch below.
     */
    public JSONObject getOrderInfo(String money) {
        if (orderUrl != null) {
            try {
                // The signed text joins its parts with no separators: a fixed prefix, the price
                // (for example "6.00"), serverId, roleId, the hex role name and the callback info.
                // The same hex name and callback info go into the request, so the server can
                // rebuild the text.
                String signstr = "YOUR_SIGN_KEY"
                        + money
                        + serverId
                        + roleId
                        + toHexString(roleName)
                        + buildCallbackInfo();
                String localMd5 = MD5Util.getMD5String(signstr);
                JSONObject reqJson = new JSONObject();
                reqJson.put("price", money);
                reqJson.put("role_id", roleId);
                reqJson.put("role_name", toHexString(roleName));
                reqJson.put("server_id", serverId);
                reqJson.put("notifyurl", notifyUrl);
                reqJson.put("game_id", APPID);
                reqJson.put("cpprivateinfo", buildCallbackInfo());
                reqJson.put("sign", localMd5);
                return postJsonHttp(orderUrl, reqJson);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Changes the caller's map in place, adding the source tag before forwarding it to the game.
     */
    protected void sendData(HashMap argsmap) {
        argsmap.put("source", "android");
        sendDataToGame(argsmap);
    }

    /**
     * Each sdk* method puts its own "type" value into the given map, so the receiving side can
     * tell replies apart; the map is changed in place.
     */
    public void sdkInit(HashMap argsmap) {
        argsmap.put("type", "init");
        sendData(argsmap);
    }

    public void sdkLogin(HashMap argsmap) {
        argsmap.put("type", "login");
        sendData(argsmap);
    }

    public void sdkLogout(HashMap argsmap) {
        argsmap.put("type", "logout");
        sendData(argsmap);
    }

    public void sdkExit(HashMap argsmap) {
        argsmap.put("type", "exit");
        sendData(argsmap);
    }

    public void sdkPay(HashMap argsmap) {
        argsmap.put("type", "pay");
        sendData(argsmap);
    }

    public void sdkMessage(HashMap argsmap) {
        argsmap.put("type", "message");
        sendData(argsmap);
    }

    @Override
    protected void handleData(HashMap argsmap) {
        // A missing or unknown type is ignored without any reply; "event" is the only type that
        // has no sdk* reply method.
        String dtype = (String) argsmap.get("type");
        if (dtype != null) {
            if (dtype.equals("init")) {
                gameInit(argsmap);
            } else if (dtype.equals("login")) {
                gameLogin(argsmap);
            } else if (dtype.equals("logout")) {
                gameLogout(argsmap);
            } else if (dtype.equals("exit")) {
                gameExit(argsmap);
            } else if (dtype.equals("pay")) {
                gamePay(argsmap);
            } else if (dtype.equals("message")) {
                gameMessage(argsmap);
            } else if (dtype.equals("event")) {
                gameEvent(argsmap);
            }
        }
    }

    /**
     * Keys the game leaves out become null; a null orderUrl later makes every pay fail.
     */
    protected void gameInit(HashMap argsmap) {
        Log.v("SDK", "Game Init " + argsmap);
        gamePid = (String) argsmap.get("gamePid");
        orderUrl = (String) argsmap.get("orderUrl");
        notifyUrl = (String) argsmap.get("notifyUrl");
        orderUrlExtra = (String) argsmap.get("orderUrlExtra");
        notifyUrlExtra = (String) argsmap.get("notifyUrlExtra");
    }

    protected void gameLogin(HashMap argsmap) {
        Log.v("SDK", "Game Login " + argsmap);
        // The platform answers asynchronously; only code 0 counts as success, and every other code
        // sends back a failure map that holds just the state.
        MiCommplatform.getInstance().miLogin(FireJudge.getContext(), new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch (code) {
                    case 0:
                        // 登陆成功后，可拿到用户ID和SessionID，需要将这两个参数传回游戏
                        long uid = Long.parseLong(accountInfo.getUid());
                        String session = accountInfo.getSessionId();
                        HashMap<String, String> infomap = new HashMap<String, String>();
                        infomap.put("state", "success");
                        infomap.put("account", Long.toString(uid));
                        infomap.put("sign", session);
                        sdkLogin(infomap);
                        break;
                    default:
                        HashMap<String, String> failmap = new HashMap<String, String>();
                        failmap.put("state", "failure");
                        sdkLogin(failmap);
                        break;
                }
            }
        });
    }

    /**
     * Only clears local account and server data and always reports success; it does not call the
     * platform and keeps the role fields.
     */
    protected void gameLogout(HashMap argsmap) {
        Log.v("SDK", "Game Logout " + argsmap);
        accountId = null;
        accountName = null;
        serverId = null;
        serverName = null;
        HashMap<String, String> infomap = new HashMap<String, String>();
        infomap.put("state", "success");
        sdkLogout(infomap);
    }

    protected void gameExit(HashMap argsmap) {
        Log.v("SDK", "Game Exit " + argsmap);
        // Only the confirm code is answered; for any other code the game gets no reply at all.
        MiCommplatform.getInstance().miAppExit(FireJudge.getContext(), new OnExitListner() {
            @Override
            public void onExit(int code) {
                Log.e("errorCode===", code + "");
                // 10001: 用户确认退出
                if (code == 10001) {
                    HashMap<String, String> infomap = new HashMap<String, String>();
                    infomap.put("state", "success");
                    sdkExit(infomap);
                }
            }
        });
    }

    /**
     * Works on a new thread because getOrderInfo does blocking network I/O. goodPrice must be
     * whole-number text: "6" becomes "6.00" for the order server and 6 for setAmount.
     */
    protected void gamePay(final HashMap argsmap) {
        Log.v("SDK", "Game Pay " + argsmap);
        new Thread(){
            @Override
            public void run() {
                String goodId = (String)argsmap.get("goodId");
                String goodName = (String)argsmap.get("goodName");
                String goodPrice = (String)argsmap.get("goodPrice");
                String gameMoney = (String)argsmap.get("gameMoney");
                String payControl = (String)argsmap.get("payControl");
                JSONObject orderInfo = getOrderInfo(goodPrice+".00");
                // The order must come back with "error" equal to 0; a reply without that key reads
                // as -1 and goes down the failure branch.
                if (orderInfo != null && orderInfo.optInt("error", -1) == 0) {
                    try {
                        MiBuyInfo miBuyInfo = new MiBuyInfo();
                        // The server's order_id is used as both the order id and the user info; if
                        // it is missing, getString throws and the catch below only logs it, so
                        // nothing is reported back.
                        miBuyInfo.setCpOrderId(orderInfo.getString("order_id"));
                        miBuyInfo.setCpUserInfo(orderInfo.getString("order_id"));
                        miBuyInfo.setAmount(Integer.parseInt(goodPrice));
                        Bundle mBundle = new Bundle();
                        mBundle.putString("balance", roleGold);
                        mBundle.putString("vip", roleVipLevel);
                        mBundle.putString("lv", roleLevel);
                        // A null or empty league is sent as a fixed default label instead.
                        mBundle.putString("partyName", (roleLeague == null || roleLeague.isEmpty())?"无":roleLeague);
                        mBundle.putString("roleName", roleName);
                        mBundle.putString("roleId", roleId);
                        mBundle.putString("serverName", serverName);
                        miBuyInfo.setExtraInfo(mBundle); // 设置支付自定义信息
                        // Uses gameActivity, so the onCreate event must have been handled first.
                        // Code 0 reports success, and every other code, -18003 included, reports
                        // failure.
                        MiCommplatform.getInstance().miUniPay(gameActivity, miBuyInfo, new OnPayProcessListener() {
                            @Override
                            public void finishPayProcess(int code) {
                                switch (code) {
                                    case 0:
                                        HashMap<String, String> infomap = new HashMap<String, String>();
                                        infomap.put("state", "success");
                                        sdkPay(infomap);
                                        break;
                                    case -18003:
                                    default:
                                        HashMap<String, String> failmap = new HashMap<String, String>();
                                        failmap.put("state", "failure");
                                        sdkPay(failmap);
                                        break;
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    HashMap<String, String> infomap = new HashMap<String, String>();
                    infomap.put("state", "failure");
                    infomap.put("error", "订单信息为空或错误");
                    sdkPay(infomap);
                }
            }
        }.start();
    }

    protected void gameMessage(HashMap argsmap) {
        Log.v("SDK", "Game Message " + argsmap);
        // Each msg value updates the stored state and, for role changes, sends the current role to
        // the platform with submitRoleData.
        String mtype = (String) argsmap.get("msg");
        if (mtype != null) {
            if (mtype.equals("login_data")) {
                accountId = (String) argsmap.get("accountId");
                accountName = (String) argsmap.get("accountName");
            } else if (mtype.equals("select_server")) {
                serverId = (String) argsmap.get("serverId");
                serverName = (String) argsmap.get("serverName");
            } else if (mtype.equals("role_create")) {
                // firstCreate must be present, because calling equals on a missing value throws
                // NullPointerException.
                boolean firstCreate = argsmap.get("firstCreate").equals("true") ? true : false;
                // These locals hide the fields of the same names, so role_create sends its data to
                // the platform but leaves the stored role state unchanged.
                String roleId = (String) argsmap.get("roleId");
                String createTime = (String) argsmap.get("createTime");
                String roleName = (String) argsmap.get("roleName");
                String roleLevel = (String) argsmap.get("roleLevel");
                String roleVipLevel = (String) argsmap.get("roleVipLevel");
                String roleMoney = (String) argsmap.get("roleMoney");
                RoleData mRoleData = new RoleData();
                mRoleData.setLevel(roleLevel);
                mRoleData.setRoleId(roleId);
                mRoleData.setRoleName(roleName);
                // Server id and name come from the last select_server message, not from this map;
                // zone id and name are always sent empty.
                mRoleData.setServerId(serverId);
                mRoleData.setServerName(serverName);
                mRoleData.setZoneId("");
                mRoleData.setZoneName("");
                MiCommplatform.getInstance().submitRoleData(FireJudge.getContext(), mRoleData);
            } else if (mtype.equals("enter_game")) {
                // Replaces every stored role field, including league and gold, which only this
                // branch sets and which gamePay reads.
                roleId = (String) argsmap.get("roleId");
                createTime = (String) argsmap.get("createTime");
                roleName = (String) argsmap.get("roleName");
                roleLevel = (String) argsmap.get("roleLevel");
                roleVipLevel = (String) argsmap.get("roleVipLevel");
                roleMoney = (String) argsmap.get("roleMoney");
                roleLeague = (String) argsmap.get("roleLeague");
                roleGold = (String) argsmap.get("roleGold");
                RoleData mRoleData = new RoleData();
                mRoleData.setLevel(roleLevel);
                mRoleData.setRoleId(roleId);
                mRoleData.setRoleName(roleName);
                mRoleData.setServerId(serverId);
                mRoleData.setServerName(serverName);
                mRoleData.setZoneId("");
                mRoleData.setZoneName("");
                MiCommplatform.getInstance().submitRoleData(FireJudge.getContext(), mRoleData);
            } else if (mtype.equals("role_levelup")) {
                // Updates only level, VIP level and money; the role id and name sent to the
                // platform come from the last enter_game.
                roleLevel = (String) argsmap.get("roleLevel");
                String oldLevel = (String) argsmap.get("oldLevel");
                roleVipLevel = (String) argsmap.get("roleVipLevel");
                roleMoney = (String) argsmap.get("roleMoney");
                RoleData mRoleData = new RoleData();
                mRoleData.setLevel(roleLevel);
                mRoleData.setRoleId(roleId);
                mRoleData.setRoleName(roleName);
                mRoleData.setServerId(serverId);
                mRoleData.setServerName(serverName);
                mRoleData.setZoneId("");
                mRoleData.setZoneName("");
                MiCommplatform.getInstance().submitRoleData(FireJudge.getContext(), mRoleData);
            } else if (mtype.equals("leave_game")) {
                // Clears the role fields but keeps roleLeague and roleGold.
                roleId = null;
                createTime = null;
                roleName = null;
                roleLevel = null;
                roleVipLevel = null;
                roleMoney = null;
            } else if (mtype.equals("pay_succeed")) {
                String pid = (String) argsmap.get("pid");
                String orderId = (String) argsmap.get("orderId");
                String price = (String) argsmap.get("price");
            } else if (mtype.equals("login_fail")) {

            }
        }
    }

    protected void gameEvent(HashMap argsmap) {
        Log.v("SDK", "Game Event " + argsmap);
        // Lifecycle and load events from the activity arrive here under the "event" key.
        String etype = (String) argsmap.get("event");
        if (etype != null) {
            if (etype.equals("loaded")) {
                setNativeState(true);
            } else if (etype.equals("onCreate")) {
                // The map must carry the FireJudge activity. If the package lookup fails, appInfo
                // stays null and APPID and APPKEY keep their earlier values, which are null on
                // first launch.
                gameActivity = (FireJudge)argsmap.get("activity");
                try {
                    appInfo = gameActivity.getPackageManager().getApplicationInfo(gameActivity.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if(appInfo!=null) {
                    APPID = appInfo.metaData.getString("appid");
                    APPKEY = appInfo.metaData.getString("appkey");
                }
                MiCommplatform.getInstance().onMainActivityCreate(FireJudge.getContext());
            } else if (etype.equals("onDestroy")) {
                // Tells the platform first, then drops the activity, so a pay started after this
                // passes null to miUniPay.
                MiCommplatform.getInstance().onMainActivityDestory(FireJudge.getContext());
                gameActivity = null;
            } else if (etype.equals("onStart")) {

            } else if (etype.equals("onRestart")) {

            } else if (etype.equals("onPause")) {

            } else if (etype.equals("onResume")) {

            } else if (etype.equals("onStop")) {

            } else if (etype.equals("onNewIntent")) {
                Intent intent = (Intent)argsmap.get("intent");
            } else if (etype.equals("onActivityResult")) {
                // The casts unbox Integer values, so a missing key throws NullPointerException.
                int requestCode = (int)argsmap.get("requestCode");
                int resultCode = (int)argsmap.get("resultCode");
                Intent intent = (Intent)argsmap.get("intent");
            }
        }
    }
}
