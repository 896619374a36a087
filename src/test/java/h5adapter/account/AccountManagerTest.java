/*
 * Runs the account manager's jobs against a new AccountServer on a free port for each test:
 * visitor sign-in, session validation, Facebook binding, user data and ranking queries. The
 * AccountUrl config entry points at that server. setUp first lets any sign-in queued by the app's
 * start finish, then clears event listeners and stored account state. It then registers one
 * listener per HS_ACCOUNT_NOTIFICATION_ event, recording "NAME error" text and the response data.
 * Tests start jobs through AccountManager or by posting SESSION_START, and wait by polling the
 * recorded events and the server's received requests. startApp is the common first step that
 * yields a signed-in visitor session.
 */
package h5adapter.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.event.Bundle;
import com.tormerio.commons.event.EventManager;

import gameserver.AccountServer;

import h5adapter.account.status.AccountManager;
import h5adapter.account.status.AccountProvider.AccountKind;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account jobs against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * The notification suffixes listened to; an event not listed here is never recorded, so
     * awaitEvent on it would time out.
     */
    private static final String[] EVENTS = {"SIGNIN_DID_FINISH", "SIGNIN_FAILED", "LOGOUT_DID_FINISH",
            "BIND_DID_FINISH", "BIND_FAILED", "SESSION_VALIDATE_DID_FINISH", "SESSION_VALIDATE_FAILED", "QUERY_FAILED"};

    private AccountServer server;
    private Context context;
    /** "NAME error" of each account event, in order. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Response info of each event, at the same index as its entry in events, so indexOf on events
     * finds its data; both lists are synchronized because listeners may be called off the test
     * thread.
     */
    private final List<JSONObject> eventData = Collections.synchronizedList(new ArrayList<JSONObject>());

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = BaseApplication.getContext();
        // The app's start queued a visitor sign-in against the shipped URL: let it end first.
        Object running = staticField(h5adapter.account.core.AccountManager.class, "instance").get(null);
        if (running != null) {
            CountDownLatch idle = new CountDownLatch(1);
            ((Handler) staticField(running.getClass(), "handler").get(running)).post(idle::countDown);
            assertTrue(idle.await(10, TimeUnit.SECONDS));
        }
        // Port 0 lets the system choose a free port, read back through getUrl.
        server = new AccountServer(0, null);
        ((Map<String, Object>) ConfigManager.getSection("libAccount", "ServiceConfig")).put("AccountUrl", server.getUrl());
        ((Map<?, ?>) staticField(EventManager.class, "listeners").get(null)).clear();
        // Runs after the listener map is emptied and before this test's listeners are registered.
        freshInstall();
        for (String event : EVENTS) {
            // Each listener strips the common prefix. optString gives "" for a missing error, so a
            // clean bind is recorded as "BIND_DID_FINISH " with a trailing space.
            EventManager.register("HS_ACCOUNT_NOTIFICATION_" + event, (name, bundle) -> {
                JSONObject info = (JSONObject) bundle.get("response_info");
                events.add(name.substring("HS_ACCOUNT_NOTIFICATION_".length()) + " " + info.optString("error"));
                eventData.add(info);
            });
        }
    }

    @After
    public void tearDown() {
        // The AccountUrl entry keeps pointing at this closed port until the next setUp replaces
        // it.
        server.stop();
    }

    /** Drops the app's account state, as a new install of the app has none. */
    private void freshInstall() throws Exception {
        // commit() writes synchronously, so the cleared preferences are gone before anything reads
        // them again.
        context.getSharedPreferences(context.getPackageName(), 0).edit().clear().commit();
        // Nulls both singletons so no account state held in memory survives into the next job.
        staticField(h5adapter.account.core.AccountManager.class, "instance").set(null, null);
        staticField(DefaultAccountProvider.class, "instance").set(null, null);
        AccessToken.setCurrentAccessToken(null);
        events.clear();
    }

    /**
     * Returns the Field made accessible; callers pass null to get or set for a static field, or
     * the owning object otherwise.
     */
    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Up to 1000 rounds of running the main-looper tasks due now and sleeping 10 ms, about 10 real
     * seconds. Unlike GameTest.await, it never advances the looper's clock, so delayed main-thread
     * tasks don't run.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void awaitEvent(String event) throws Exception {
        await(() -> events.contains(event));
    }

    private void awaitRequests(String path, int count) throws Exception {
        // Uses >= so further requests to the same path can't stall the wait.
        await(() -> server.received(path).size() >= count);
    }

    /** Signs in as a visitor at app start and waits for the user query that follows. */
    private MultiAccount startApp() throws Exception {
        // Counts user queries before signing in, so the wait needs one more than are already
        // logged; with 1 logged it waits for 2.
        int queries = server.received("/user/query").size();
        AccountManager.getInstance().refreshToken();
        // The expected text ends in a space because a sign-in without error has an empty error.
        awaitEvent("SIGNIN_DID_FINISH ");
        awaitRequests("/user/query", queries + 1);
        return AccountManager.getInstance().getAccount();
    }

    private static AccessToken facebookToken(String userId) {
        // The token string embeds the user id, so each user gets a distinct token; the first date
        // lies 3600000 ms, one hour, ahead.
        return new AccessToken("token-" + userId, "fb-app", userId, Arrays.asList("public_profile", "email"),
                Collections.<String>emptySet(), new Date(System.currentTimeMillis() + 3600_000), new Date());
    }

    private static boolean hasFacebook(MultiAccount account) {
        for (SubAccount sub : account.getAccounts()) {
            if (sub.getAccountType() == AccountKind.FACEBOOK) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void visitorSignInAtStartStoresSessionEncryptedAndQueriesUserData() throws Exception {
        MultiAccount session = startApp();

        JSONObject signup = server.received("/account/v1/signup").get(0);
        // The first signup is of a visitor account.
        assertEquals("visitor", signup.getJSONObject("tp_info").getString("acnt_typ"));
        assertEquals(AccountManager.TokenStatus.VALID, AccountManager.getInstance().getStatus());
        String stored = context.getSharedPreferences(context.getPackageName(), 0).getString("ma_str", "");
        // The stored "ma_str" value must not hold the main account id in readable form.
        assertFalse(stored.contains(session.getMainAccountId()));
        // Loading it back must still yield the same session id.
        assertEquals(session.getSessionId(), MultiAccount.load(context).getSessionId());
        JSONObject query = server.received("/user/query").get(0);
        assertEquals(session.getSessionId(), query.getString("sesn_id"));
        // The user query asks for exactly ["info"].
        assertEquals(new JSONArray().put("info").toString(), query.getJSONArray("query").toString());
    }

    @Test
    public void sessionStartValidatesAndUpdatesOnlyChangedInfo() throws Exception {
        MultiAccount session = startApp();

        // SESSION_START triggers validation of the saved session.
        EventManager.post("hs.app.session.SESSION_START", new Bundle());
        awaitEvent("SESSION_VALIDATE_DID_FINISH ");
        JSONObject validate = server.received("/account/v1/validate").get(0);
        assertEquals(session.getMainAccountId(), validate.getString("mid"));
        // The validation is sent with session_start set to 1.
        assertEquals(1, validate.getInt("session_start"));

        // The referral changes: the next validation is followed by an update carrying only it.
        ConfigManager.getSection("libAccount", "ServiceConfig").remove("Referral");
        EventManager.post("hs.app.session.SESSION_START", new Bundle());
        awaitRequests("/account/update", 1);
        JSONObject update = server.received("/account/update").get(0);
        assertEquals(session.getSessionId(), update.getString("sesn_id"));
        assertTrue(update.has("account_info"));
        assertFalse(update.has("device_info"));
    }

    @Test
    public void sessionErrorLogsOutAndSignsInAnewAsVisitor() throws Exception {
        // A saved session with ids this new server never issued; org.json accepts the single
        // quotes and bare keys. The status reads VALID from its presence alone.
        new MultiAccount(context, new JSONObject(
                "{main_account:{mid:'m0',sesn_id:'s0',updt_tm:1},sub_accounts:[]}")).save();
        assertEquals(AccountManager.TokenStatus.VALID, AccountManager.getInstance().getStatus());

        EventManager.post("hs.app.session.SESSION_START", new Bundle());
        awaitEvent("SIGNIN_DID_FINISH ");

        // The stale session s0 goes out for validation; the server's error logs out with
        // SessionError, and the new visitor sign-in brings a different main id.
        assertEquals("s0", server.received("/account/v1/validate").get(0).getString("sesn_id"));
        assertTrue(events.contains("LOGOUT_DID_FINISH SessionError"));
        assertNotEquals("m0", AccountManager.getInstance().getAccount().getMainAccountId());
        assertEquals(AccountManager.TokenStatus.VALID, AccountManager.getInstance().getStatus());
    }

    @Test
    public void facebookTokenBindsSubAccount() throws Exception {
        MultiAccount visitor = startApp();

        // A Facebook token set on a visitor account is bound to it as a sub-account.
        AccountManager.getInstance().setAccessToken(facebookToken("fb1"));
        awaitEvent("BIND_DID_FINISH ");

        JSONObject bind = server.received("/account/bind").get(0);
        assertEquals(0, bind.getInt("force_bind"));
        assertEquals("fb1", bind.getJSONObject("tp_info").getJSONObject("token_info").getString("user_id"));
        MultiAccount session = AccountManager.getInstance().getAccount();
        assertEquals(visitor.getMainAccountId(), session.getMainAccountId());
        assertTrue(hasFacebook(session));
        // The bind event's data names the bound kind, found at the index of that event in events.
        assertEquals(AccountKind.FACEBOOK,
                eventData.get(events.indexOf("BIND_DID_FINISH ")).get("HS_ACCOUNT_NOTIFICATION_BIND_SUBACCOUNT_TYPE"));
    }

    @Test
    public void facebookUserOfAnotherAccountSignsInToIt() throws Exception {
        MultiAccount first = startApp();
        AccountManager.getInstance().setAccessToken(facebookToken("fb1"));
        awaitEvent("BIND_DID_FINISH ");

        // A new install still holding the live token: it signs in as a visitor, then binds the
        // token, finds the Facebook user taken and signs in to that user's account instead.
        freshInstall();
        AccessToken.setCurrentAccessToken(facebookToken("fb1"));
        startApp();
        AccountManager.getInstance().refreshToken();
        await(() -> first.getMainAccountId().equals(AccountManager.getInstance().getAccount().getMainAccountId()));

        // Index 2 is the third signup: the first install's visitor, the new install's visitor,
        // then the Facebook signup into the first account.
        assertEquals("facebook", server.received("/account/v1/signup").get(2).getJSONObject("tp_info").getString("acnt_typ"));
        assertTrue(hasFacebook(AccountManager.getInstance().getAccount()));
        // events was cleared by freshInstall, so this covers only the second install, where
        // finding the user taken must not be reported as a failed bind.
        assertFalse(events.contains("BIND_FAILED "));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void answersNotFromServerFailWithoutLosingSession() throws Exception {
        MultiAccount session = startApp();
        Map<String, Object> config = (Map<String, Object>) ConfigManager.getSection("libAccount", "ServiceConfig");
        // A server started and stopped at once gives a URL on a port with nothing listening.
        AccountServer gone = new AccountServer(0, null);
        gone.stop();
        config.put("AccountUrl", gone.getUrl());

        EventManager.post("hs.app.session.SESSION_START", new Bundle());
        // A network error fails validation but keeps the session and its VALID status.
        awaitEvent("SESSION_VALIDATE_FAILED NetWorkErrorException");
        assertEquals(AccountManager.TokenStatus.VALID, AccountManager.getInstance().getStatus());
        assertEquals(session.getSessionId(), AccountManager.getInstance().getAccount().getSessionId());
        assertFalse(events.contains("LOGOUT_DID_FINISH SessionError"));

        // A network's sign-in page answers 200 with HTML.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with 200 and an HTML page, so only the body differs from a server
        // reply.
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the network</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        config.put("AccountUrl", "http://127.0.0.1:" + portal.getAddress().getPort());
        AccountManager.getInstance().queryUserData();
        // The HTML body is reported as NetWorkErrorException, the same as a refused connection.
        awaitEvent("QUERY_FAILED NetWorkErrorException");
        portal.stop(0);
    }

    @Test
    public void userDataUpdateAndRankingQueryReachServerAndGame() throws Exception {
        // The activity is created but not started or resumed.
        Robolectric.buildActivity(AppActivity.class).create();
        // Cleared after create so only scripts from the jobs below are examined.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        MultiAccount session = startApp();

        AccountManager.getInstance().updateUserData(new JSONObject("{info:{level:3},score:42}"));
        AccountManager.getInstance().queryRanking(new JSONArray().put("score"));
        awaitRequests("/user/update", 1);
        awaitRequests("/user_ranking/query", 1);

        JSONObject update = server.received("/user/update").get(0);
        assertEquals(session.getSessionId(), update.getString("sesn_id"));
        // The update carries the session id, with the given object under "data".
        assertEquals(42, update.getJSONObject("data").getInt("score"));
        JSONObject ranking = server.received("/user_ranking/query").get(0);
        assertEquals(session.getMainAccountId(), ranking.getString("mid"));
        assertEquals("score", ranking.getJSONArray("query").getString(0));
        // The user query after sign-in and the ranking reach the game's JavaScript.
        await(() -> Cocos2dxJavascriptJavaBridge.evaluated.toString().contains("\"onRankingResult\"")
                && Cocos2dxJavascriptJavaBridge.evaluated.toString().contains("\"onQueryResult\""));
    }
}
