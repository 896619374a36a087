/*
 * Base for account types: holds the Android Context and an integer clientVerified flag that
 * subclasses set, and requires each to report its AccountKind and JSON form.
 */
package h5adapter.account.type;

import android.content.Context;

import h5adapter.account.status.AccountProvider.AccountKind;

import org.json.JSONObject;

public abstract class Account {

    protected Context context;
    protected int clientVerified;

    public abstract AccountKind getKind();
    public abstract JSONObject toJson();

    public static String eventName = "TPACCOUNT_EVENT";
    public static String accountUpdateAction = "hs.tpaccount.ACCOUNT_UPDATE";

    public Account(Context context) {
        this.context = context;
    }
}
