/*
 * Handles Facebook login through a singleton that registers one callback with the SDK's
 * LoginManager. Results reach that callback only when the activity forwards onActivityResult.
 * login first checks whether the stored account already holds a Facebook sub-account with a live
 * SDK token. If the SDK token is valid but the account check fails, it notifies JsBridge and
 * refreshes the account token; otherwise it starts a read-permission login from the activity given
 * to init. A successful login notifies JsBridge and hands the token to AccountManager.
 */
package h5adapter;

import android.content.Intent;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.tormerio.commons.utils.Logger;

import h5adapter.account.SubAccount;
import h5adapter.account.MultiAccount;
import h5adapter.account.status.AccountManager;
import h5adapter.account.status.AccountProvider;
import h5adapter.core.ToastUtils;

import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;

public class FacebookLoginManager {

	private final static String TAG = "FacebookLoginManager";
	
	private AppActivity appActivity;
	private CallbackManager callbackManager;
	/**
	 * Never reset, so once it reaches 1, no later onError in the process shows a toast.
	 */
	private int errorCount = 0;
	
	private volatile static FacebookLoginManager INSTANCE;
	
	public static FacebookLoginManager getInstance() {
		if (INSTANCE == null) {
            synchronized(FacebookLoginManager.class) {
		        if (INSTANCE == null) {
		            INSTANCE = new FacebookLoginManager();
		        }
            }
		}
		
		return INSTANCE;
	}
	
	private FacebookLoginManager() {
        // Registered once in the private constructor, so the singleton never adds a second
        // callback to the SDK.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
						Logger.debug(TAG, "onSuccess: " + loginResult);
						AccessToken token = loginResult.getAccessToken();
						JsBridge.getInstance().onFacebookLogin();

						AccountManager.getInstance().setAccessToken(token);
					}

                    @Override
                    public void onCancel() {
						Logger.debug(TAG, "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
						Logger.debug(TAG, "onError: " + exception);
						// Only the first error is shown to the user
						if (errorCount >= 1) {
							return;
						}
						errorCount ++;
						ToastUtils.showToast(exception + " Error occurred, Please retry", Toast.LENGTH_LONG);
                    }
                });
	}
	
	
	/**
	 * Must run before login starts a new sign-in, because appActivity is the activity handed to
	 * logInWithReadPermissions.
	 */
	protected void init(AppActivity activity){
		Logger.debug(TAG, "init");
		appActivity = activity;
	}
	
	/**
	 * Returns whether the SDK's callbackManager handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(TAG, "onActivityResult");
		return callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public void login() {
		Logger.debug(TAG, "loginButton clicked");
		if(isLoggedInWithFacebook()) {
			Logger.debug(TAG, "Facebook is signed in already");
			ToastUtils.showToast("Facebook is signed in already", Toast.LENGTH_LONG);
			return;
		}

		// This token test is the same one isLoggedInWithFacebook starts with, so a true result
		// here means the account is missing, has an INVALID session or has no Facebook
		// sub-account.
		if(hasValidToken()) {
			JsBridge.getInstance().onFacebookLogin();
            AccountManager.getInstance().refreshToken();
		}else {
			Logger.debug(TAG, "login start");
			LoginManager.getInstance().logInWithReadPermissions(appActivity, Arrays.asList("public_profile", "email", "user_friends"));
		}
    }
	
	private boolean hasValidToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return token != null && !token.isExpired();
	}

	protected boolean isLoggedInWithFacebook(){
		AccessToken token = AccessToken.getCurrentAccessToken();
		boolean status = token != null && !token.isExpired();
		Logger.debug(TAG, "login status " + status);
		if(!status){
			return false;
		}

		MultiAccount account = AccountManager.getInstance().getAccount();
		// A null account or an INVALID session counts as not logged in even when the SDK token is
		// still live.
		if (account == null || AccountManager.TokenStatus.INVALID == account.getSessionState()) {
			return false;
		}

		// Any one FACEBOOK sub-account is enough; an empty list returns false.
		for(SubAccount subAccount: AccountManager.getInstance().getAccount().getAccounts()){
			if(AccountProvider.AccountKind.FACEBOOK == subAccount.getAccountType()){
				return true;
			}
		}
		return false;
	}
}
