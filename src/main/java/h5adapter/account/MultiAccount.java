/*
 * Wraps a stored account record: JSON with a "main_account" object and a "sub_accounts" array. The
 * record persists AES/Base64-encoded in the app's SharedPreferences under "ma_str". load decrypts
 * and parses it, and save writes accountData back or removes the key when it is null. A session
 * state string is kept separately under "sp_account_session_state". Construction sets it to VALID
 * when it is unset and a main account id exists.
 */
package h5adapter.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import h5adapter.account.status.AccountManager;
import h5adapter.core.AesBase64Codec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiAccount {

    private JSONObject accountData;

    private JSONObject mainAccount;

    private JSONArray subAccountsArray;

    private Context context;

    protected ArrayList<SubAccount> accounts;

    /**
     * JSON errors are only printed. If a key is missing, later fields stay null, so a missing
     * "sub_accounts" leaves accounts null. A bad entry mid-array stops the loop with the earlier
     * entries kept.
     */
    public MultiAccount(Context context, JSONObject json) {
        this.context = context;

        try {
            accountData = json;
            mainAccount = accountData.getJSONObject("main_account");
            subAccountsArray = accountData.getJSONArray("sub_accounts");

            accounts = new ArrayList<>();

            for (int i = 0; i < subAccountsArray.length(); ++i) {
                JSONObject subObj = subAccountsArray.getJSONObject(i);
                SubAccount subAccount = new SubAccount(subObj);
                accounts.add(subAccount);
            }

        } catch (JSONException jsException) {
            jsException.printStackTrace();
        }

        refreshSessionState();
    }

    /**
     * Returns null when nothing is stored, when decryption yields an empty string, or when
     * decryption or parsing throws.
     */
    public static MultiAccount load(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), 0);
        String maString = sp.getString("ma_str", null);

        if (maString == null) {
            return null;
        }

        try {
            String plain = AesBase64Codec.decrypt(maString);
            if (TextUtils.isEmpty(plain)) {
                return null;
            }
            return new MultiAccount(context, new JSONObject(plain));

        } catch (Exception jsException) {
            jsException.printStackTrace();
        }

        return null;
    }

    public List<SubAccount> getAccounts() {
        return accounts;
    }

    /**
     * commit writes synchronously, so the value is persisted before this returns.
     */
    public void save() {
        if (accountData == null) {
            context.getSharedPreferences(context.getPackageName(), 0).edit().remove("ma_str").commit();

        } else {
            context.getSharedPreferences(context.getPackageName(), 0).edit().putString("ma_str", AesBase64Codec.encrypt(accountData.toString())).commit();
        }
    }

    /**
     * Returns null when "mid" is absent; the session id getter does the same, and getUpdateTime
     * returns 0.
     */
    public String getMainAccountId() {
        try {
            return mainAccount.getString("mid");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSessionId() {
        try {
            return mainAccount.getString("sesn_id");
        } catch (JSONException e) {
            return null;
        }
    }

    public long getUpdateTime() {
        try {
            return mainAccount.getLong("updt_tm");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Only fills an unset state, and only with VALID. An existing state, including INVALID, is
     * never overwritten here.
     */
    private void refreshSessionState() {
        String state = context.getSharedPreferences(context.getPackageName(), 0).getString("sp_account_session_state", "");

        if (state.length() <= 0) {
            if (getMainAccountId() != null && getMainAccountId().length() > 0) {
                setSessionState(AccountManager.TokenStatus.VALID);
            }
        }
    }

    /**
     * Any stored value other than "VALID", ignoring case, reads as INVALID, including the unset
     * empty default.
     */
    public AccountManager.TokenStatus getSessionState() {
        String state = context.getSharedPreferences(context.getPackageName(), 0).getString("sp_account_session_state", "");

        if (state.equalsIgnoreCase("VALID")) {
            return AccountManager.TokenStatus.VALID;
        }

        return AccountManager.TokenStatus.INVALID;
    }

    /**
     * Stores the enum name, which getSessionState matches case-insensitively.
     */
    public void setSessionState(AccountManager.TokenStatus state) {
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("sp_account_session_state", state.name()).commit();
    }
}
