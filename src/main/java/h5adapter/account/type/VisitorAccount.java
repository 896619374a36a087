/*
 * Anonymous account whose session id is a fresh random UUID, so each VisitorAccount instance gets
 * a different sid; it serializes with client_verified set to 1.
 */
package h5adapter.account.type;

import android.content.Context;

import h5adapter.account.status.AccountProvider.AccountKind;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorAccount extends Account {
    protected String sessionId;


    public VisitorAccount(Context context) {
        super(context);
        clientVerified = 1;
        sessionId = UUID.randomUUID().toString();
    }

    @Override
    public AccountKind getKind() {
        return AccountKind.VISITOR;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("acnt_typ", "visitor");
            data.put("client_verified", clientVerified);
            data.put("sid", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
            // As in DeviceAccount, a JSON failure returns null instead of a partial object.
            return null;
        }
        return data;
    }

}
