/*
 * Account carrying a Facebook login token: setTokenInfo stores the token fields, and toJson nests
 * them under token_info beside the account type and verification flag. Fields left null are
 * omitted, so an account never given token info serializes with an empty token_info object.
 */
package h5adapter.account.type;

import android.content.Context;

import h5adapter.account.status.AccountProvider.AccountKind;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAccount extends Account {
    private String appId;
    private String userId;
    private String accessToken;
    private Date lastRefreshTime;
    private Date expirationTime;
    private List permissions;
    private List declinedPermissions;
    private boolean verified;

    public FacebookAccount(Context context) {
        super(context);
    }

    @Override
    public AccountKind getKind() {
        return AccountKind.FACEBOOK;
    }

    /**
     * The lists are kept as the given references, so later changes to them by the caller show up
     * in toJson.
     */
    public void setTokenInfo(String appId, String userId, String accessToken, Date lastRefreshTime, Date expirationTime,
                             List permissions, List declinedPermissions, boolean verified) {
        this.appId = appId;
        this.userId = userId;
        this.accessToken = accessToken;
        this.lastRefreshTime = lastRefreshTime;
        this.expirationTime = expirationTime;
        this.permissions = permissions;
        this.declinedPermissions = declinedPermissions;
        this.verified = verified;
    }

    @Override
    public JSONObject toJson() {
        JSONObject account = new JSONObject();
        JSONObject token_info = new JSONObject();

        try {

            account.put("acnt_typ", "facebook");
            // Unlike the other account types, client_verified here is the boolean from
            // setTokenInfo, not the inherited integer field; before setTokenInfo it is false.
            account.put("client_verified", verified);

            if (appId != null) {
                token_info.put("app_id", appId);
            }
            if (userId != null) {
                token_info.put("user_id", userId);
            }
            if (accessToken != null) {
                token_info.put("access_token", accessToken);
            }
            if (lastRefreshTime != null) {
                // Dates go out as epoch milliseconds from Date.getTime().
                token_info.put("last_refresh_time", lastRefreshTime.getTime());
            }
            if (expirationTime != null) {
                token_info.put("expiration_time", expirationTime.getTime());
            }
            // Empty permission lists are skipped like null ones, so token_info gets no permissions
            // key rather than an empty array.
            if (permissions != null && permissions.size() > 0) {
                token_info.put("permissions", new JSONArray(permissions));
            }
            if (declinedPermissions != null && declinedPermissions.size() > 0) {
                token_info.put("declined_permissions", new JSONArray(declinedPermissions));
            }

            account.put("token_info", token_info);

        } catch (JSONException e) {
            // On failure the partly filled object is still returned, unlike DeviceAccount and
            // VisitorAccount, which return null.
            e.printStackTrace();
        }

        return account;
    }

}
