/*
 * Account tied to this device: its session id is the device id read from the core AccountManager
 * when the object is built, and it serializes with client_verified as set in the constructor (1)
 * and need_verify 0.
 */
package h5adapter.account.type;

import android.content.Context;

import h5adapter.account.core.AccountManager;
import h5adapter.account.status.AccountProvider.AccountKind;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAccount extends Account {
    protected String sessionId;

    public DeviceAccount(Context context) {
        super(context);
        clientVerified = 1;
        sessionId = AccountManager.getDefault().getDeviceId();
    }

    @Override
    public AccountKind getKind() {
        return AccountKind.DEVICE;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("sid", sessionId);
            data.put("acnt_typ", getKind().getLowerName());
            data.put("client_verified", clientVerified);
            data.put("need_verify", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException yields null rather than a partial object, so callers must handle a
            // null result.
            return null;
        }
        return data;
    }
}
