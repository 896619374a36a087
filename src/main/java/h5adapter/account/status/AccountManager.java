/*
 * Abstract contract for the active account session: binding an Account, reporting its token state
 * as VALID or INVALID, exposing it as a MultiAccount, and starting token refresh, user-data and
 * ranking requests, all of which return void.
 */
package h5adapter.account.status;

import com.facebook.AccessToken;

import h5adapter.account.MultiAccount;
import h5adapter.account.type.Account;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AccountManager {

    public interface ResultCallback {
        void onResult(boolean success, String error, JSONObject data);
    }

    public enum TokenStatus {
        VALID,
        INVALID,
    }

    public abstract void setAccount(Account account, boolean forceBind);

    public abstract TokenStatus getStatus();

    public abstract MultiAccount getAccount();

    public abstract void setAccessToken(AccessToken token);

    public abstract void updateUserData(JSONObject data);

    public abstract void queryRanking(JSONArray keys);

    public abstract void refreshToken();

    public abstract void queryUserData();

    /**
     * Callers reach the implementation through this method, which delegates to the same-named
     * class in the core package and its getDefault().
     */
    public static AccountManager getInstance() {
        return h5adapter.account.core.AccountManager.getDefault();
    }
}
