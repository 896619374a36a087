/*
 * Factory entry point that turns an AccountKind into a concrete Account, with the implementation
 * obtained from DefaultAccountProvider. AccountKind pairs each kind with a fixed integer code and
 * converts names both ways.
 */
package h5adapter.account.status;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import h5adapter.account.DefaultAccountProvider;
import h5adapter.account.type.Account;

import java.util.Locale;

public abstract class AccountProvider {

    public enum AccountKind {
        UNKNOWN(-1), FACEBOOK(1), DEVICE(5), VISITOR(6);

        private int value;
        /**
         * Code-to-kind index filled once by the static block; code 5 maps to DEVICE.
         */
        private static final SparseArray<AccountKind> byValue = new SparseArray<>();

        static {
            for (AccountKind kind : values()) {
                byValue.put(kind.getValue(), kind);
            }
        }

        AccountKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @SuppressLint("DefaultLocale")
        public static AccountKind fromName(String name) {
            // Matching ignores case, so "Facebook" and "FACEBOOK" both give FACEBOOK; a name
            // matching no constant gives UNKNOWN.
            for (AccountKind kind : values()) {
                if (name.equalsIgnoreCase(kind.name())) {
                    return kind;
                }
            }
            return UNKNOWN;
        }

        public String getLowerName() {
            // A fixed locale keeps the result independent of the device's default locale, so
            // VISITOR becomes "visitor".
            return this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    public abstract Account createAccount(AccountKind kind);

    public static AccountProvider getInstance() {
        return DefaultAccountProvider.getInstance();
    }
}
