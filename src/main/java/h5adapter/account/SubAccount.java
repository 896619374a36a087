/*
 * Wraps one "sub_accounts" entry and reads its "sid" and "acnt_typ" fields on demand.
 */
package h5adapter.account;

import h5adapter.account.status.AccountProvider.AccountKind;

import org.json.JSONException;
import org.json.JSONObject;

public class SubAccount {

    JSONObject json;

    public SubAccount(JSONObject json) {
        this.json = json;
    }

    public String getSessionId() {
        try {
            return json.getString("sid");
        } catch (JSONException jsException) {
            return null;
        }
    }

    /**
     * Yields UNKNOWN when "acnt_typ" is absent; otherwise the value is passed to
     * AccountKind.fromName.
     */
    public AccountKind getAccountType() {
        AccountKind res = AccountKind.UNKNOWN;

        try {
            res = AccountKind.fromName(json.getString("acnt_typ"));
        } catch (JSONException jse) {
        }

        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SubAccount) {
            return ((SubAccount) o).getAccountType().equals(getAccountType());
        }
        return false;
    }
}
