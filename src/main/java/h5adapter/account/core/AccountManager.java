/*
 * Runs account operations against a remote account service and keeps the signed-in session in step
 * with it. Sign in, bind, account-info update and validation are queued as Messages on one
 * background HandlerThread. Each handler method builds a JSON body, posts it synchronously to a
 * path under the configured AccountUrl, reads meta.code and meta.error_type, then replaces and
 * saves the shared MultiAccount session and posts named events through EventManager. Shared
 * preferences under the package name cache the last sent account_info and device_info, the server
 * time delta and a generated device id. User data and ranking requests instead go out
 * asynchronously and hand their results to JsBridge.
 */
package h5adapter.account.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.app.push.PushManager;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.event.Bundle;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.event.EventManager;
import com.tormerio.commons.http.HttpError;
import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.http.HttpResponse;
import com.tormerio.commons.http.HttpResponse.Callback;
import com.tormerio.commons.http.base.HttpMethods;
import com.tormerio.commons.utils.Logger;

import h5adapter.JsBridge;
import h5adapter.account.MultiAccount;
import h5adapter.account.SubAccount;
import h5adapter.account.status.AccountProvider;
import h5adapter.account.status.AccountProvider.AccountKind;
import h5adapter.account.type.Account;
import h5adapter.account.type.FacebookAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Account Manager
 * 
 *   Signs in, binds, unbinds, validates and updates accounts against the account service.
 *   
 */
@SuppressLint({ "InlinedApi", "NewApi" })
public class AccountManager extends h5adapter.account.status.AccountManager{

	private static final String TAG = "AccountManager";

	/** Singleton object */
	private static AccountManager instance;

	// Every shared-preference read and write in this class goes to the private file named after
	// this context's package name, so the cached account_info, device_info, time delta and device
	// id all live in that one file.
	private Context context = BaseApplication.getContext();

	/** Request timeout */
	protected int timeout = 30*1000;
	
	// The current MultiAccount, loaded in the constructor. It is replaced after a successful sign
	// in, bind or unbind and by applySession, and getStatus reads its state. A null value reads as
	// INVALID.
	private MultiAccount session;

	// Bound to the single background thread, so queued operations run one at a time in arrival
	// order. Its pending what codes also serve as de-duplication flags through hasMessages.
	private Handler handler;

	// Pairs a ResultCallback with the Handler it should run on. enqueueUpdate stores it in the
	// update params under "callBack", and doUpdateAccountInfo reads it back from there to report
	// the outcome.
	public class CallbackHolder {
		private ResultCallback listener;
		private Handler callbackHandler;

		public CallbackHolder(Handler handler, ResultCallback receiver) {
			listener = receiver;
			callbackHandler = handler;
		}
	};
	
	/**
	 * @brief AccountManager constructor
	 * 
	 *   Private constructor. Not instantiate directly.
	 *   Since it's a singleton, use getDefault() for your instantiation instead.
	 */
	@SuppressLint("UseSparseArrays")
	private AccountManager() {
		super();
		
		// The persisted session is loaded before any message can run, so getStatus gives a real
		// answer right after construction.
		session = MultiAccount.load(context);
		// One dedicated thread is named from the simple class name plus " - executor". Every
		// network call made by the do* methods runs on it, not on the caller's thread.
		HandlerThread thread = new HandlerThread(getClass().getSimpleName() + " - executor");
		thread.start();
		
		// Message codes: 0 sign in, 1 sign out, 2 bind (arg1 is 1 for a forced bind), 3 unbind, 4
		// account-info update with a HashMap, 5 validate, and 6 validate at session start.
		handler = new Handler(thread.getLooper()) {
			
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
					case 0:					
						doSignIn((Account) message.obj);
						break;
					case 1:
						signOut();
						break;
					
					case 2:
						doBind((Account) message.obj, message.arg1);
						break;
					case 3:
						doUnbind((SubAccount) message.obj);
						break;
					case 4:
						// The obj must be the HashMap built by enqueueUpdate, which also carries
						// the CallbackHolder that doUpdateAccountInfo relies on.
						doUpdateAccountInfo((HashMap<String, Object>) message.obj);
						break;
					case 5:
						doValidate(false);
						break;
					case 6:
						doValidate(true);
						break;
					default:
						break;
				}
				
				super.handleMessage(message);
			}
		};
		
		// Each app session start triggers scheduleValidate(true). That call either queues a
		// session-start validation or, when the token is not VALID, goes to refreshToken.
		EventManager.register("hs.app.session.SESSION_START", new EventListener() {
			
			@Override
			public void onEvent(String name, Bundle bundle) {
				scheduleValidate(true);
				
			}
		});

	}

	/**
	 * @brief getDefault
	 * 
	 *   Get singleton instance of this class.
	 *   Preferred way to obtain the object.
	 *   
	 * @return default static instance.
	 */
	public static synchronized AccountManager getDefault() {
		// Lazy creation under the class lock. The first call starts the thread and registers the
		// session-start listener, and later calls share that one instance.
		if (instance == null) instance = new AccountManager();
		return instance;

	}
	
	public int getAppId() {
		// Read from the config path libAccount / ServiceConfig / AppID and sent as app_id in every
		// request body.
		return ConfigManager.getInt(new String[] { "libAccount", "ServiceConfig", "AppID" });
	}


	/**
	 * store server time delta to system time
	 * @param serverTime
	 * */
	private void saveServerTimeDelta(long serverTime) {
		// Stores the server time minus the local clock at this moment. For example, a server_time
		// of 1,000,500 with a local clock of 1,000,000 stores 500.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong("sp_server_time_delta", serverTime - System.currentTimeMillis()).commit();
	}

	@Override
	public TokenStatus getStatus(){
		// With no session at all, the status reads as INVALID, so callers take the same path as
		// for an expired token.
		if(session == null){
			return TokenStatus.INVALID;
		}
		return session.getSessionState();
	}

	@Override
	public MultiAccount getAccount(){
		return session;
	}

	private void cancelMessage(int what){
		if (handler.hasMessages(what)){
			handler.removeMessages(what);
		}
	}

	/**
	 * @brief queues a sign in with the given account
	 * @param account 
	 */
	public synchronized void signIn(Account account) {
		// While a sign in is already queued, a new one is dropped. The first queued account wins,
		// and the later account is not used.
		if (handler.hasMessages(0))
			return;
		
		Message message = new Message();
		message.what = 0;
		message.obj = account;
		handler.sendMessage(message);

		// Pending validations are removed because they would check the session that this sign in
		// is about to replace.
		cancelMessage(5);
		cancelMessage(6);
	}
	
	/**
	 * @brief doSignIn
	 * 
	 */
	private void doSignIn(Account account) {
		Logger.debug("signup - start");
		
		// The signup body carries app_id, account_info (the referral info), tp_info (the account's
		// JSON) and device_info, and is posted to /account/v1/signup.
		JSONObject signInJSON = new JSONObject();
		int appId = getAppId();
		
		try {
	
			signInJSON.put("app_id", appId);
			
			JSONObject referralJSON = new JSONObject(getReferralInfo());
			signInJSON.put("account_info", referralJSON);
			
			signInJSON.put("tp_info", account.toJson());
			
			JSONObject deviceInfoJSON = new JSONObject(getDeviceInfo());
			signInJSON.put("device_info", deviceInfoJSON);
			
			Logger.debug("signInJSON prepared");
			JSONObject responseJSON = postRequest(
					String.format("%s/account/v1/signup", 
							ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")), signInJSON);
			// postRequest returns null for a non-success HTTP result, so that case is reported as
			// a network error.
			if (responseJSON == null){
				notifyEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", "NetWorkErrorException", null);
				return;
			}
			JSONObject meta = null;
			JSONObject data = null;
			Logger.debug("signIn - responseJSON:" + responseJSON);
			meta = responseJSON.getJSONObject("meta");
			int code = meta.getInt("code");
			if (responseJSON.has("data")) {
				data = responseJSON.getJSONObject("data");
			}
			
			if (code == 200) {
				// On success, account_info and device_info are cached exactly as sent. isChanged
				// later compares fresh values against this cache to decide whether an update is
				// needed.
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.edit().putString("account_info", signInJSON.getJSONObject("account_info").toString()).commit();
				context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.edit().putString("device_info", signInJSON.getJSONObject("device_info").toString()).commit();
				// The new session is built from the response data and saved as VALID before the
				// finish events go out, so listeners already see the new session.
				session = new MultiAccount(context, data);
				session.setSessionState(TokenStatus.VALID);
				session.save();
				
				if (responseJSON.getJSONObject("data").has("server_time")) {
					saveServerTimeDelta(responseJSON.getJSONObject("data").getLong("server_time"));
				}
				
				// notify sign in will finish
				notifyEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_WILL_FINISH", null, data);
				// notify sign in finished
				notifyEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_DID_FINISH", null, data);
				// Starts the asynchronous user-data query, whose result reaches JsBridge and not
				// the events above.
				queryUserData();
			} else {
				// notify sign in failed
				notifyEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", 
						getErrorCode(meta), 
						buildErrorInfo(responseJSON));
			}
		} catch (Exception e) {
			// Any exception, including a missing meta or code in the response, ends as
			// SIGNIN_FAILED with the exception message.
			Logger.log("HSAccountManager", "SIGNIN_FAILED Exception " + e.toString());
			// notify sign in failed
			notifyEvent("HS_ACCOUNT_NOTIFICATION_SIGNIN_FAILED", e.getMessage(), null);
		}
	}

	/**
	 * Logs the current user out of this session.
	 */
	private void signOut() {
		
		if(getInstance().getStatus()!=TokenStatus.VALID)return;
		
		Logger.debug("logout - start");
		int appId = getAppId();
		
		try {
			JSONObject signOutJSON = new JSONObject();
			// The logout body identifies the session by app_id, sesn_id and the main account id,
			// and is posted to /account/logout.
			signOutJSON.put("app_id", appId);
			signOutJSON.put("sesn_id", session.getSessionId());
			signOutJSON.put("mid", session.getMainAccountId());
			Logger.debug("logout - signOutJSON prepared");
	
			JSONObject responseJSON = postRequest(
					String.format("%s/account/logout", ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")), signOutJSON);
			if (responseJSON == null){
				notifyEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED", "NetWorkErrorException", null);
				return;
			}
			Logger.debug("signout - responseJSON:" + responseJSON);
			JSONObject meta = responseJSON.getJSONObject("meta");
			int code = meta.getInt("code");
			// Once a response with a meta code has been parsed, the local session is marked
			// INVALID and saved whatever the code is, so even a failed logout ends the local
			// session.
			session.setSessionState(TokenStatus.INVALID);
			session.save();
			
			String errorType = meta.optString("error_type");
			// Both 200 and 400 count as a finished logout. A SessionError then goes through
			// handleSessionError, which posts the logout events with "SessionError" as the error.
			if (code == 200 || code == 400) {
				if (errorType.equals("SessionError")) {
					handleSessionError(errorType, buildErrorInfo(responseJSON));
				}else{
					notifyEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH", null, null);
					notifyEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH", null, null);
				}
			} else {
				// notify logout failed
				notifyEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED", getErrorCode(meta), null);
			}
		} catch (JSONException e) {
			notifyEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_FAILED", e.getMessage(), null);

		}
	}

	@Override
	public synchronized void setAccount(Account account, boolean forceBind){
		// Only one bind can be queued at a time; a later call is dropped until the queued one has
		// started. The force flag travels as arg1, with 1 for true and 0 for false.
		if (handler.hasMessages(2))
			return;
		
		Message message = new Message();
		message.what = 2;
		message.obj = account;
		message.arg1 = forceBind? 1: 0;
		handler.sendMessage(message);
	}
	
	private void doBind(Account account, int forceBind) {
		
		if(getInstance().getStatus()!=TokenStatus.VALID)return;
		
		Logger.debug("bind - start");
		int appId = getAppId();
		
		try {
			JSONObject bindJSON = new JSONObject();
			bindJSON.put("app_id", appId);
			bindJSON.put("mid", session.getMainAccountId());
			bindJSON.put("sesn_id", session.getSessionId());
			// force_bind is sent as the int 0 or 1 taken from arg1.
			bindJSON.put("force_bind", forceBind);
			
			bindJSON.put("tp_info", account.toJson());
			
			Logger.debug("bindJSON prepared");
			JSONObject responseJSON = postRequest(
					String.format("%s/account/bind", 
							ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")), bindJSON);
			
			if (responseJSON == null){
				notifyEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", "NetWorkErrorException", null);
				return;
			}
			Logger.debug("bind - responseJSON:" + responseJSON);
			
			JSONObject meta = responseJSON.getJSONObject("meta");
			int code = meta.getInt("code");
			JSONObject data = null;
			if (responseJSON.has("data")) {
				data = responseJSON.getJSONObject("data");
			}
			// On success the session is rebuilt from the returned data and saved.
			if (code == 200) {
				session = new MultiAccount(context, data);
				session.save();
				
				if (data == null) {
					data = new JSONObject();
				}
				// The bound account's kind is added to the event data so listeners can tell which
				// type was bound. An empty object is created first when the response had no data.
				data.put("HS_ACCOUNT_NOTIFICATION_BIND_SUBACCOUNT_TYPE", account.getKind());
				// notify bind finished
				notifyEvent("HS_ACCOUNT_NOTIFICATION_BIND_DID_FINISH", null, data);
			} else {
				String errorType = meta.getString("error_type");
				if (errorType.equals("SessionError")) {
					handleSessionError(errorType, buildErrorInfo(responseJSON));
				} else if (errorType.equals("UserAlreadyExist")) {
					// When the third-party account already belongs to another user, a sign in with
					// that same account is queued in place of the bind.
					signIn(account);
				} else {
					// notify bind failed
					notifyEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", getErrorCode(meta), 
							buildErrorInfo(responseJSON));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// notify bind failed
			notifyEvent("HS_ACCOUNT_NOTIFICATION_BIND_FAILED", e.getMessage(), null);
		}
	}
	
	
	private void doUnbind(SubAccount account) {
		
		if(getInstance().getStatus()!=TokenStatus.VALID)return;
		
		// A null sub account or one with an empty session id fails at once with ParameterError,
		// and no request is sent.
		if (account == null || TextUtils.isEmpty(account.getSessionId())) {
			notifyEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", "ParameterError", null);
			return ;
		}
	
		Logger.debug("unbind - start");
		int appId = getAppId();
	
		try {
			JSONObject unbindJSON = new JSONObject();
			unbindJSON.put("app_id", appId);
			unbindJSON.put("mid", session.getMainAccountId());
			unbindJSON.put("sid", account.getSessionId());
			unbindJSON.put("sesn_id", session.getSessionId());
			// The account type travels as its lower-case name in acnt_typ.
			unbindJSON.put("acnt_typ", account.getAccountType().getLowerName());
			Logger.debug("unbindJSON prepared");
			JSONObject responseJSON = postRequest(
					String.format("%s/account/unbind", 
							ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")), unbindJSON);
			
			if (responseJSON == null){
				notifyEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", "NetWorkErrorException", null);
				return;
			}
			Logger.debug("unbind - responseJSON:" + responseJSON);
	
			JSONObject meta = responseJSON.getJSONObject("meta");
			int code = meta.getInt("code");
			// Because of the ||, error_type is only read when the code is not 200. A
			// SubAccountNotFound result is handled like success, and the session is rebuilt from
			// the response data.
			if (code == 200 || "SubAccountNotFound".equals(meta.getString("error_type"))) {
				session = new MultiAccount(context, responseJSON.getJSONObject("data"));
				session.save();
				
				// notify unbind finished
				JSONObject data = new JSONObject();
				data.put("HS_ACCOUNT_NOTIFICATION_UNBIND_SUBACCOUNT_TYPE", account.getAccountType());
				notifyEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH", null, data);
			} else {
				String errorType = meta.getString("error_type");
				if (errorType.equals("SessionError")) {
					handleSessionError(errorType, buildErrorInfo(responseJSON));
				}else // notify unbind failed
					notifyEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", getErrorCode(meta), buildErrorInfo(responseJSON));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			notifyEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_FAILED", e.getMessage(), null);
		}
	}
	
	/** 
	 * validate current session account
	 * @param sessionStart true if this session start 
	 */
	private synchronized void scheduleValidate(boolean sessionStart) {
		// With no valid token there is nothing to validate, so refreshToken is called to get a
		// session instead.
		if(getInstance().getStatus()!=TokenStatus.VALID){
			refreshToken();
			return;
		}
		
		queueValidate(sessionStart);
	}
	
	/** 
	 * queue a validation unless a sign in or sign out is pending
	 * @param sessionStart true if this session start 
	 */
	private synchronized void queueValidate(boolean sessionStart) {
		// No validation is queued while a sign in or sign out is pending, because either would
		// change the session being checked.
		if (handler.hasMessages(0) || handler.hasMessages(1)) {
			return;
		}
		
		// De-duplication is per flag, so one plain validation and one session-start validation can
		// be queued together. A second request of the same kind is dropped.
		if (sessionStart){
			if (handler.hasMessages(6)){
				return;
			}
		} else {
			if (handler.hasMessages(5)){
				return;
			}
		}
		
		
		Message message = new Message();
		message.what = sessionStart ? 6 : 5;
		handler.sendMessage(message);
	}
	
	/**
	 * @param sessionStart
	 * if sessionStart is true, then notify "session validate
	 * finished event. Otherwise will not notify event.
	 */
	private void doValidate(boolean sessionStart) {
		
		if(getInstance().getStatus()!=TokenStatus.VALID)return;
		
		Logger.debug("validate - start");
		int appId = getAppId();
		
		try {
			JSONObject validateJSON = new JSONObject();
			validateJSON.put("app_id", appId);
			validateJSON.put("sesn_id", session.getSessionId());
			validateJSON.put("mid", session.getMainAccountId());

			// The session's update time is sent in updt_tm, and session_start is sent as 1 or 0.
			validateJSON.put("updt_tm", session.getUpdateTime());
			validateJSON.put("session_start", sessionStart ? 1 : 0);
			
			Logger.debug("validate - validate request prepared");
			JSONObject responseJSON = postRequest(
					String.format("%s/account/v1/validate", 
							ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")), validateJSON);
			// Without a response, only a session-start validation reports failure; a plain
			// validation ends silently.
			if (responseJSON == null) {
				if (sessionStart) {
					notifyEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED", "NetWorkErrorException", null);
				}
				return ;
			}
			
			Logger.debug("validate - responseJSON:" + responseJSON);
	
			JSONObject meta = responseJSON.getJSONObject("meta");
			int code = meta.getInt("code");
			if (code == 200) {
				// On success, applySession adopts the returned accounts only when they belong to
				// the same main account, and reports any sub accounts that were dropped.
				applySession(responseJSON);
				if (responseJSON.getJSONObject("data").has("server_time")) {
					saveServerTimeDelta(responseJSON.getJSONObject("data").getLong("server_time"));
				}
				if (sessionStart) {
					// notify session validate will finish 
					notifyEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_WILL_FINISH",null, responseJSON.getJSONObject("data"));
					// notify session validate finished event
					notifyEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_DID_FINISH", null, responseJSON.getJSONObject("data"));
				}
				
				// requestAccountUpdate queues an update only when the cached account or device
				// info differs from the current values.
				requestAccountUpdate(null);
			} else {
				if (meta.getString("error_type").equals("SessionError")) {
					// On a SessionError the session is logged out locally and set INVALID. The
					// refreshToken call after it then finds a non-VALID status and queues a
					// visitor sign in.
					handleSessionError(meta.getString("error_type"), buildErrorInfo(responseJSON));
					
					refreshToken();
				} else
					// notify session validate failed 
					notifyEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED", getErrorCode(meta), buildErrorInfo(responseJSON));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// notify session validate failed
			notifyEvent("HS_ACCOUNT_NOTIFICATION_SESSION_VALIDATE_FAILED", e.getMessage(), null);
		}
	}
	
	private void requestAccountUpdate(Account account) {
		
		if(getInstance().getStatus()!=TokenStatus.VALID)return;
		
		// No params are passed, so enqueueUpdate queues work only when the account or device info
		// has changed since it was last cached.
		enqueueUpdate(null, null, null);
	}

	/**
	 * queue an account info update if account/device info changed or params are given
	 * @return the queued message, or null if nothing is queued
	 */
	private synchronized Message enqueueUpdate(HashMap<String, Object> params, Handler handler, ResultCallback callback) {
		
		// check whether account/device changed
		JSONObject accountInfo = new JSONObject(getReferralInfo());
		// The same comparison is repeated in doUpdateAccountInfo when the message runs, because
		// the cache may change between queuing and running.
		boolean bAccountInfoChanged = isChanged(accountInfo, "account_info");
		
		// Work is queued when the account info changed, the device info changed, or params were
		// given. For example, with null params and both caches matching, nothing is queued and
		// null is returned.
		if(bAccountInfoChanged || isChanged(new JSONObject(getDeviceInfo()), "device_info") || params != null){	// account/device info changed or params given
			// A holder is created even when callback is null. invokeCallback skips null listeners,
			// and doUpdateAccountInfo can always read the "callBack" entry.
			CallbackHolder callbackHolder = new CallbackHolder(handler, callback);
			
			// update params
			HashMap<String, Object> infoUpdate = params!=null?params: new HashMap<String, Object>();
			if (callbackHolder != null){
				infoUpdate.put("callBack", callbackHolder);
			}
			
			Message message = new Message();
			message.what = 4;
			message.obj = infoUpdate;
			// The field must be named through this, because the parameter called handler is the
			// callback's handler and not the executor.
			this.handler.sendMessage(message);
			
			return message;
		}
		
		return null;
	}

	private void doUpdateAccountInfo(HashMap<String, Object> params) {
		
		// invokeCallback reads fields of this holder, so the params must carry it under
		// "callBack", as every map built by enqueueUpdate does.
		CallbackHolder callBack = (CallbackHolder) params.get("callBack");
		Account  tpAccount = (Account) params.get("tpaccount");
		// A non-null value under "pushNotificationSettings" forces account_info into the request
		// and is added to it as psh_ntfctn_set.
		String token = (String) params.get("pushNotificationSettings");
		
		if (getInstance().getStatus() != TokenStatus.VALID) {
			invokeCallback(false, "SessionError", null, callBack);
			return;
		}
		
		Logger.debug("updateAccountInfo - start");

		// check whether account/device changed
		JSONObject accountInfo = new JSONObject(getReferralInfo());
		JSONObject deviceInfo = new JSONObject(getDeviceInfo());
		
		boolean bAccountInfoChanged = isChanged(accountInfo, "account_info");
		boolean bDeviceInfoChanged = isChanged(deviceInfo, "device_info");
		
		
		int appId = getAppId();

		JSONObject updateJSON = new JSONObject();

		try {
			if (tpAccount != null) {
				
				// tp_info is only included when the params carried an Account under "tpaccount".
				updateJSON.put("tp_info", tpAccount.toJson());
			}
			updateJSON.put("app_id", appId);
			updateJSON.put("mid", session.getMainAccountId());
			updateJSON.put("sesn_id", session.getSessionId());

			if (token != null || (bAccountInfoChanged && accountInfo != null)) {
				if (token != null) {
					accountInfo.put("psh_ntfctn_set", token);
				}
				updateJSON.put("account_info", accountInfo);
			}
			
			// Device info is sent only when it differs from the cached copy, which keeps unchanged
			// device details out of the request.
			if(bDeviceInfoChanged && deviceInfo != null){
				updateJSON.put("device_info", deviceInfo);
			}

			Logger.debug("updateAccountInfo prepared");

			JSONObject updateResult = postRequest(
					String.format("%s/account/update", 
							ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")), updateJSON);
			
			if (updateResult == null) {
				invokeCallback(false, "NetWorkErrorException", null, callBack);
				return;
			}
			Logger.debug("update - responseJSON:" + updateResult);
			JSONObject meta = updateResult.getJSONObject("meta");
			int code = meta.getInt("code");
			if (code == 200) {
				// if success, update the info in share preference
				if (updateJSON.has("account_info")) {
					// The cache gets freshly built referral info, not the sent object. The sent
					// object may also hold psh_ntfctn_set, and isChanged compares against
					// getReferralInfo output that never has that key.
					context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
					.edit().putString("account_info", 
							new JSONObject(getReferralInfo()).toString()).commit();
				}
				
				// Device info is cached exactly as sent, so the next comparison against
				// getDeviceInfo matches until a value changes.
				if (updateJSON.has("device_info")) {
					context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
					.edit().putString("device_info", 
							updateJSON.getJSONObject("device_info").toString()).commit();
				}
				
				// apply recent session state.
				applySession(updateResult);
				invokeCallback(true, null, null, callBack);
			}else {
				// The callback gets the mapped error code first. handleSessionError then acts only
				// if error_type is SessionError.
				invokeCallback(false, getErrorCode(meta), null, callBack);
				String error = meta.getString("error_type");
				handleSessionError(error, buildErrorInfo(updateResult));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			invokeCallback(false, e.getMessage(), null, callBack);
		}
	}

	private String getDeviceToken(){
		String deviceToken = PushManager.getToken();
		// A missing push token is sent as an empty string.
		deviceToken = (deviceToken==null) ? "" : deviceToken;
		Logger.debug("current device token: " + deviceToken);
		return deviceToken;
	}
	
	public Map<String, Object> getDeviceInfo(){
		Map<String, Object> info = new HashMap<String, Object>();
		try {
			// Any exception here, such as a missing location service, records location as off (0).
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean lctnGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);     
			
			// Location counts as on (1) when either the GPS or the network provider is enabled.
			if (lctnGPS || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				info.put("dvc_lctn_set", 1);
			}else {
				info.put("dvc_lctn_set", 0);
			}
		} catch (Exception e) {
			info.put("dvc_lctn_set", 0);
		}
		
		if (Locale.getDefault() != null) {
			// The locale is formatted as language and country joined by an underscore, for example
			// "en_US".
			info.put("locl", Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
		} else {
			info.put("locl", "");
		}
		info.put("dvc_typ", "android");
		
		//add enbl_ftur
		info.put("enbl_ftur", ConfigManager.getSection("libAccount", "ServiceConfig").get("EnabledFeatures"));
		info.put("usr_seg", ConfigManager.getValue("", new String[]{"SegmentName"}));
		info.put("restrct_usr", ConfigManager.isRestricted());
				
		info.put("app_vrsn", BaseApplication.getCurrentInfo().versionName);
		info.put("dvc_os_vrsn", BaseApplication.getCurrentInfo().osVersion);
		
		// The push token and device id are part of the compared device info, so a new push token
		// alone makes device_info differ and triggers an update.
		info.put("dvc_tkn", getDeviceToken());
		info.put("dvc_id", getDeviceId());
		
		// dvc_tzone should be int ,not float: raw offset in seconds
		info.put("dvc_tzone", TimeZone.getDefault().getRawOffset()/1000);
		return info;
	}
	
	private Map<String, Object> getReferralInfo(){
		// Holds a single key, refrl, read from the ServiceConfig Referral setting. The same map
		// feeds the sign-in body, the update body and the change check.
		Map<String, Object> info = new HashMap<String, Object>();
		//add refrl
		info.put("refrl", ConfigManager.getSection("libAccount", "ServiceConfig").get("Referral"));
		
		return info;
	}
	
	private String generateUuid(){
		return UUID.randomUUID().toString();
	}
	
	public String getDeviceId() {
		// The id is generated once and persisted. A stored empty string is treated like a missing
		// one and replaced by a new random UUID.
		String deviceUuid = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("sp_device_uuid", null);
		if (deviceUuid == null || deviceUuid.length() == 0) {
			deviceUuid = generateUuid();
			
			// store it into shared preferences
			context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("sp_device_uuid", deviceUuid).commit();
		}
		
		return deviceUuid;
	}
	
	private JSONObject postRequest(String url, JSONObject content) {
			
		Logger.debug("url:" + url);
		
		// This call blocks until the request finishes or the configured timeout passes, which is
		// why callers run it on the executor thread.
		HttpRequest request = new HttpRequest(url, HttpMethods.Method.POST, content);

		request.setTimeout(timeout);
		request.execute();
	
		Logger.debug("Http error: " + request.getResponseCode() + " || Response message: " + request.getResponseMessage());
				
		// Any non-success result returns null, and every caller treats null as a network error.
		if (request.isSuccess()) {
			return request.getJson();
		} else {
			return null;
		}	
	}
	
	private void postRequestAsync(String url, JSONObject content, Callback callback) {
		
		Logger.debug("url:" + url);	
		
		// Unlike postRequest this does not block. The outcome reaches the given Callback through
		// onResponse or onError.
		HttpRequest request = new HttpRequest(url, HttpMethods.Method.POST, content);

		request.setTimeout(timeout);
		request.setCallback(callback);
		request.executeAsync();
		
	}
	
	/**
	 * Posts an account event.
	 * 
	 * @param eventName
	 *            The event name.
	 * @param errorMessage
	 *            The error message.
	 * @param data
	 *            The response info.
	 */
	private void notifyAccountEvent(String eventName, String errorMessage, JSONObject data ) {
		try {	
			Bundle bundle = new Bundle();
			// The error message is written into the data object under "error", so a passed-in
			// object is changed. The whole object is posted under "response_info".
			if(data == null)
				data = new JSONObject();
			if (errorMessage != null)
				data.put("error", errorMessage);
			bundle.put("response_info", data);
			EventManager.post(eventName, bundle);
			Logger.debug("\n************ notify ACCOUNT_NOTIFICATION ************\n Type : " + eventName + " \n error : " + errorMessage
					+ " \n bundle : " + bundle.get("response_info"));
		} catch (JSONException e) {
			e.printStackTrace();	
		}
	}
	
	private void invokeCallback(final boolean result, final String errMsg, final JSONObject data,
			final CallbackHolder holder){
		
		// Nothing happens when no listener was given. Otherwise the result is posted to the
		// holder's handler, or to the main looper when it has none.
		if (holder.listener != null) {
			Handler handler = holder.callbackHandler == null ? new Handler(Looper.getMainLooper())
					: holder.callbackHandler;
			handler.post(new Runnable() {
				public void run() {
					holder.listener.onResult(result, errMsg, data);
				}
			});
		}
	}
	
	private void notifyEvent(String eventName, String errorMessage, JSONObject data) {
		notifyAccountEvent(eventName, errorMessage, data);
	}

	/**
	 * build session info (and auth info on a frozen account) from a response
	 * */
	private JSONObject buildErrorInfo(JSONObject responseJSON) {
		// The result holds session_info from meta when present. For AccountFreeze with data, it
		// also holds auth_info with whichever of sid and usr_nm exist; for example, data {sid:"x"}
		// gives {session_info:"AccountFreeze", auth_info:{sid:"x"}}. JSON errors leave the result
		// partly filled.
		JSONObject errorInfo = new JSONObject();
		try {
			if (responseJSON.getJSONObject("meta").has("session_info")) {
				errorInfo.put("session_info", responseJSON.getJSONObject("meta").getString("session_info"));
				if (responseJSON.getJSONObject("meta").getString("session_info").equals("AccountFreeze") && responseJSON.has("data")) {
					JSONObject authInfo = new JSONObject();
					if (responseJSON.getJSONObject("data").has("sid")) {
						authInfo.put("sid", responseJSON.getJSONObject("data").getString("sid"));
					}
					if (responseJSON.getJSONObject("data").has("usr_nm")) {
						authInfo.put("usr_nm", responseJSON.getJSONObject("data").getString("usr_nm"));
					}
					errorInfo.put("auth_info", authInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorInfo;
	}
	
	/**
	 * log out locally when session error happened 
	 * */
	private void handleSessionError(String errorType, JSONObject responseJSON) {
		// Only SessionError leads to a local logout. Other error types and null are ignored.
		if (errorType != null) {
			if (errorType.equals("SessionError")) {
				logoutOnSessionError(responseJSON);
			}
		}
	}
	
	
	
	/**
	 *  local logout when occured sessionerror.*/
	private void logoutOnSessionError(JSONObject data) {
		// The session is marked INVALID and saved before the two logout events go out, so
		// listeners see the ended session. Both events carry "SessionError" and the built error
		// info.
		session.setSessionState(TokenStatus.INVALID);
		session.save();
		// notify logout will finish event
		notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_WILL_FINISH", "SessionError", data);
		// notify logout did finish event
		notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_LOGOUT_DID_FINISH", "SessionError", data);
	}

	/**
	 * parse returning session by validation
	 * @return new session if new session from user info. data is found in jo.
	 * */
	private MultiAccount parseSession(JSONObject jo) {
		// Returns null when the response has no data, when data has neither main_account nor
		// sub_accounts, or when it describes a different main account. That keeps a response for
		// another user from replacing the session.
		if(!jo.has("data")){
			return null;
		}
		
		JSONObject data = null;
		try {
			data = jo.getJSONObject("data");
		} catch (JSONException e) {
		}
		
		if(!data.has("main_account") && !data.has("sub_accounts")) {
			return null;
		}
		
		MultiAccount newSession = new MultiAccount(context, data);
		String mainAccountId = newSession.getMainAccountId();
		
		return session.getMainAccountId().equals(mainAccountId)? newSession : null;
	}

	/**
	 * find subaccount that is present in right session but absent on left side.
	 * 
	 * @return new JSONArray that contains sub accounts, or null if none
	 * 
	 * */
	private JSONArray diffSubAccounts(MultiAccount left, MultiAccount right) {
		// Keeps the sub accounts of right that left does not contain, using the list's contains
		// check. applySession passes (new, old), so the result lists the sub accounts that were
		// dropped.
		JSONArray subAccounts = new JSONArray();
		List<SubAccount> leftAccounts = left.getAccounts();
		for (SubAccount account : right.getAccounts()) {
			if(!leftAccounts.contains(account)){
				subAccounts.put(account);
			}
		}
		
		return subAccounts.length() > 0? subAccounts : null;
	}

	/**
	 * apply session by JSONObject
	 * 
	 * @param jo is JSONObject that contains user info data.
	 * @throws JSONException
	 * */
	private void applySession(JSONObject jo) throws JSONException {
		MultiAccount newSession = parseSession(jo);
		if(newSession != null){
			// The diff must be taken before session is overwritten on the next line, because it
			// needs the old session.
			JSONArray subAccounts = diffSubAccounts(newSession, session);
			session = newSession;
			session.save();
	
			// notify kick out subaccount
			JSONObject extraResultInfo = new JSONObject();
			extraResultInfo.put("kickout_sub_account", subAccounts);
			// UNBIND_DID_FINISH with SubAccountKickoutException is posted only when at least one
			// sub account was dropped.
			if (subAccounts != null && subAccounts.length() > 0) {
				notifyAccountEvent("HS_ACCOUNT_NOTIFICATION_UNBIND_DID_FINISH", 
						"SubAccountKickoutException",
						extraResultInfo);
			}
		}
	}

	/**
	 * check difference between json and SHARE PREFERENCE
	 * 
	 * @param jo JsonObject
	 * @param spKey key that maps to json
	 * @return true if value differs, otherwise false;
	 * */
	private boolean isChanged(JSONObject jo, String spKey) {
		
		// A missing cache entry counts as changed. Otherwise the JSON's string form is compared to
		// the stored string.
		String sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getString(spKey, null);
		return sp==null || !jo.toString().equals(sp);
		
	}
	
	/**
	 * 解析服务器返回的错误信息
	 * @return 错误码。
	 */
	private String getErrorCode(JSONObject meta){

		// Maps meta to an error code. A null meta or a missing error_type gives null.
		// ParameterError and UserAlreadyExist get the known error_spec appended, for example
		// "ParameterError_EmailInvalid", and fall back to the bare type for an unknown spec. Any
		// other type is returned as is.
		if (meta == null) {
			return null;
		}

		String errorType = null, errorSpec = null;
		
		try {
			errorType = meta.getString("error_type");
		} catch (JSONException e) {
			//error_type既然错误了，就没往下走的必要了。
			return null;
		}
		
		
		try {
			errorSpec = meta.getString("error_spec");
		} catch (JSONException e) {
			//error_spec错了不要紧，根据error_type走。
		}
		
		
		
		//error type 为 ParameterError 的情况
		if (TextUtils.equals(errorType, "ParameterError")){
			if (TextUtils.equals(errorSpec, "EmailInvalid")){
				return "ParameterError_EmailInvalid";
			}else if (TextUtils.equals(errorSpec,"UsernameInvalid")){
				return "ParameterError_UsernameInvalid";
			}else if (TextUtils.equals(errorSpec,"PasswordInvalid")){
				return "ParameterError_PasswordInvalid";
			}else if (TextUtils.equals(errorSpec,"EmailRequired")){
				return "ParameterError_EmailRequired";
			}else if (TextUtils.equals(errorSpec,"UsernameRequired")){
				return "ParameterError_UsernameRequired";
			}else if (TextUtils.equals(errorSpec,"PasswordRequired")){
				return "ParameterError_PasswordRequired";
			}else if (TextUtils.equals(errorSpec,"PasswordNotMatch")){
				return "ParameterError_PasswordNotMatch";
			}else if (TextUtils.equals(errorSpec,"LoginNameRequired")){
				return "ParameterError_LoginNameRequired";
			}else if (TextUtils.equals(errorSpec,"NewPasswordRequired")){
				return "ParameterError_NewPasswordRequired";
			} else if (TextUtils.equals(errorSpec,"InvalidCode")){
				return "ParameterError_InvalidCode";
			}
			return "ParameterError";
		}
		
		//error type 为 UserAlreadyExist 的情况 
		if (TextUtils.equals(errorType, "UserAlreadyExist")){
			if (TextUtils.equals(errorSpec, "EmailExist")){
				return "UserAlreadyExist_EmailExist";
			}else if (TextUtils.equals(errorSpec, "UsernameExist")){
				return "UserAlreadyExist_UsernameExist";
			}
			return "UserAlreadyExist";
		}

		return errorType; 
	}
	
	@Override
	public void refreshToken() {
		
		// Without a valid token, a visitor sign in is queued. The method then goes on to the
		// Facebook check below with the current session.
		if(getStatus()!=TokenStatus.VALID){
			Account account = AccountProvider.getInstance().createAccount(AccountKind.VISITOR);
			signIn(account);
		}
		
		if (session == null)
			return;
		
		AccessToken token = AccessToken.getCurrentAccessToken();
		// A Facebook token that is present and not expired is bound when the session has no sub
		// accounts or none of kind FACEBOOK.
		boolean facebookTokenValid = (token != null && !token.isExpired());
		if (facebookTokenValid) {
			List<SubAccount> subs = session.getAccounts();
			if (subs == null || subs.isEmpty()){
				setAccessToken(token);
				return;
			}
				
			boolean hasFacebookAccount = false;
			for (SubAccount subAccount:subs) {
				if(AccountKind.FACEBOOK == subAccount.getAccountType()){
					hasFacebookAccount = true;
					break;
				}
			}

			if(!hasFacebookAccount){
				setAccessToken(token);
			}
		}
	}

	@Override
	public void setAccessToken(AccessToken token) {
		
		// Builds a Facebook account from every field of the token, with the permission sets copied
		// into lists. It is bound without forcing.
		FacebookAccount acc = (FacebookAccount) AccountProvider.getInstance().createAccount(AccountKind.FACEBOOK);
		acc.setTokenInfo(token.getApplicationId(), token.getUserId(), token.getToken(), 
				token.getLastRefresh(), token.getExpires(), new ArrayList<String>(token.getPermissions()), 
				new ArrayList<String>(token.getDeclinedPermissions()), true);
		
		getInstance().setAccount(acc, false);
	}
	
	/**
	 * Queries the user's info from the server and passes it to the JS bridge.
	 **/
	@Override
	public void queryUserData() {
		Logger.log(TAG, "query data - start");
		// Needs a VALID session, and returns with only a log line otherwise.
		if (session == null || session.getSessionState() != TokenStatus.VALID) {
			Logger.log(TAG, "query data - failed by invalid account");
			return;
		}

		JSONObject queryJSON = new JSONObject();
		try {
			queryJSON.put("mid", session.getMainAccountId());
			queryJSON.put("app_id", getAppId());
			queryJSON.put("sesn_id", session.getSessionId());

			JSONArray queryKeys = new JSONArray();
			// The query asks only for the "info" key and is posted to /user/query.
			queryKeys.put("info");
			
			queryJSON.put("query", queryKeys);
			Logger.log(TAG, "queryJson prepared");

			postRequestAsync(
					String.format("%s/user/query",ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")),
					queryJSON, new Callback() {
						@Override
						public void onResponse(HttpResponse response) {
							try {
								// A 2xx answer without a JSON body fails like no answer, as in postRequest.
								if (!response.isSuccess() || response.getJson() == null) {
									Logger.log(TAG, "query data failed");
									notifyEvent("HS_ACCOUNT_NOTIFICATION_QUERY_FAILED", "NetWorkErrorException", null);
									return;
								}
								JSONObject responseJSON = response.getJson();
								JSONObject meta = null;
								if (responseJSON != null && responseJSON.has("meta")) {
									meta = responseJSON.getJSONObject("meta");
									int code = meta.getInt("code");
									if (code == 200) {
										// On a 200 answer the server time delta is refreshed and
										// the data object is handed to JsBridge.sendQueryResult.
										// Other codes post QUERY_FAILED with the mapped error
										// code.
										if (responseJSON.getJSONObject("data").has("server_time")) {
											saveServerTimeDelta(responseJSON.getJSONObject("data").getLong("server_time"));
										}
										JSONObject data = responseJSON.getJSONObject("data");
										Logger.log(TAG, "query - responseJSON:" + data);									
										JsBridge.getInstance().sendQueryResult(data);
									} else {
										notifyEvent("HS_ACCOUNT_NOTIFICATION_QUERY_FAILED",
												getErrorCode(responseJSON.getJSONObject("meta")),
												buildErrorInfo(responseJSON));
									}
								} else {
									notifyEvent("HS_ACCOUNT_NOTIFICATION_QUERY_FAILED",
											getErrorCode(responseJSON.getJSONObject("meta")),
											buildErrorInfo(responseJSON));
								}
							} catch (JSONException e) {
								notifyEvent("HS_ACCOUNT_NOTIFICATION_QUERY_FAILED", e.getMessage(), null);
							}
						}

						@Override
						public void onError(HttpResponse response, HttpError error) {
							Logger.log(TAG, "query data failed " + error.getMessage());
							notifyEvent("HS_ACCOUNT_NOTIFICATION_QUERY_FAILED", "NetWorkErrorException", null);

						}

					});
		} catch (Exception exception) {
			Logger.log(TAG, "QUERY DATA Exception " + exception.toString());
			notifyEvent("HS_ACCOUNT_NOTIFICATION_QUERY_FAILED", exception.getMessage(), null);
		}
	}
	@Override
	public void updateUserData(JSONObject dataJson) {
		Logger.log(TAG, "update data - start");
		// Needs a VALID session. The given JSON goes under "data" and is posted to /user/update.
		if (session == null || session.getSessionState() != TokenStatus.VALID) {
			Logger.log(TAG, "update data - failed by invalid account");
			return;
		}

		JSONObject updateJSON = new JSONObject();
		try {
			updateJSON.put("mid", session.getMainAccountId());
			updateJSON.put("app_id", getAppId());
			updateJSON.put("sesn_id", session.getSessionId());
			updateJSON.put("data", dataJson);
			Logger.log(TAG, "update Json prepared");

			postRequestAsync(
					String.format("%s/user/update",ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")),
					updateJSON, new Callback() {
						@Override
						public void onResponse(HttpResponse response) {
							// The outcome is only logged; no event or callback reports it.
							if (!response.isSuccess()) {
								Logger.log(TAG, "update data failed");
								return;
							}
							JSONObject responseJSON = response.getJson();
							try {
								JSONObject meta = null;
								if (responseJSON != null && responseJSON.has("meta")) {
									meta = responseJSON.getJSONObject("meta");
									int code = meta.getInt("code");
									if (code == 200) {
										Logger.log(TAG, "update data succeed");
									}else{
										Logger.log(TAG, "update data failed~~~~~" + responseJSON);
									}
								}else{
									Logger.log(TAG, "update data failed~~~~~" + responseJSON);
								}
							} catch (JSONException e) {
								Logger.log(TAG, "update data failed~~~~~" + responseJSON);
							}							
						}

						@Override
						public void onError(HttpResponse response, HttpError error) {
							Logger.log(TAG, "update data failed~~~~~" + error);
						}

					});
		} catch (Exception exception) {
			Logger.log(TAG, "UPDATE DATA Exception " + exception.toString());
		}
	}

	@Override
	public void queryRanking(JSONArray keys) {
		Logger.log(TAG, "query rank - start");
		// Needs a VALID session. The caller's keys array is sent unchanged as the query.
		if (session == null || session.getSessionState() != TokenStatus.VALID) {
			Logger.log(TAG, "query rank - failed by invalid account");
			return;
		}

		JSONObject queryJSON = new JSONObject();
		try {
			queryJSON.put("mid", session.getMainAccountId());
			queryJSON.put("app_id", getAppId());
			queryJSON.put("sesn_id", session.getSessionId());
			queryJSON.put("query", keys);
			Logger.log(TAG, "query ranking Json prepared");

			// The keys are sent as the ranking query. Failures are only logged.
			postRequestAsync(
					String.format("%s/user_ranking/query",ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl")),
					queryJSON, new Callback() {
						@Override
						public void onResponse(HttpResponse response) {
							try {
								if (!response.isSuccess()) {
									Logger.log(TAG, "query ranking failed");
									return;
								}
								JSONObject responseJSON = response.getJson();
								JSONObject meta = null;
								if (responseJSON != null && responseJSON.has("meta")) {
									meta = responseJSON.getJSONObject("meta");
									int code = meta.getInt("code");

									// Only a 200 answer is used: the server time delta is
									// refreshed and the data is passed to
									// JsBridge.sendRankingResult.
									if (code == 200) {
										if (responseJSON.getJSONObject("data").has("server_time")) {
											saveServerTimeDelta(responseJSON.getJSONObject("data").getLong("server_time"));
										}
										JSONObject data = responseJSON.getJSONObject("data");
										Logger.log(TAG, "query ranking- responseJSON:" + data);									
										JsBridge.getInstance().sendRankingResult(data);
									}
								} 

							} catch (JSONException e) {

							}

						}

						@Override
						public void onError(HttpResponse response, HttpError error) {
							Logger.log(TAG, "query ranking failed " + error.getMessage());
						}

					});
		} catch (Exception exception) {
			Logger.log(TAG, "QUERY RANKING Exception " + exception.toString());
		}
	}
	


}
