/*
 * Hands out Account objects by kind, built with the application context. FACEBOOK and DEVICE
 * accounts are created once and cached in the map. VISITOR accounts are built anew on every call.
 */
package h5adapter.account;

import android.content.Context;

import h5adapter.account.status.AccountProvider;
import h5adapter.account.type.Account;
import h5adapter.account.type.DeviceAccount;
import h5adapter.account.type.FacebookAccount;
import h5adapter.account.type.VisitorAccount;

import java.util.HashMap;
import java.util.Map;

public class DefaultAccountProvider extends AccountProvider {

    private static DefaultAccountProvider instance;

    private Context context;

    /**
     * Only non-visitor kinds are stored here.
     */
    private Map<AccountKind, Account> accounts;

    public static synchronized DefaultAccountProvider getInstance() {
        if (instance == null) {
            instance = new DefaultAccountProvider();
        }

        return instance;
    }

    private DefaultAccountProvider() {
        this.context = com.tormerio.app.framework.BaseApplication.getContext();
        this.accounts = new HashMap<>();
    }

    @Override
    public Account createAccount(AccountKind type) {
        Account account = accounts.get(type);
        if (account == null) {
            switch (type) {
                case FACEBOOK:
                    account = new FacebookAccount(context);
                    break;
                case DEVICE:
                    account = new DeviceAccount(context);
                    break;
                case VISITOR:
                    account = new VisitorAccount(context);
                    break;
                default:
                    account = null;
            }

            // Visitor accounts are created anew on each request
            if (type != AccountKind.VISITOR) {
                accounts.put(type, account);
            }
        }

        return account;
    }
}
