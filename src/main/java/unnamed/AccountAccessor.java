/*
 * Defines a binder interface that returns an Account, with a Stub whose asInterface either hands
 * back an implementation in the same process or wraps the binder in a Proxy. The Proxy is built
 * with the same descriptor string, sends transaction code 2, and reads a parcelable Account from
 * the reply.
 */
package unnamed;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Specifies an interface to an account object
 *
 */
public interface AccountAccessor extends IInterface {
    /**
     * Gets an account object
     */
    Account getAccount() throws RemoteException;

    abstract class Stub extends BinderBase implements AccountAccessor {
        public static AccountAccessor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A local object registered under this descriptor is returned as is, with no
            // parceling. Any other binder, including one from another process, is wrapped in a
            // Proxy.
            IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            if (iInterface instanceof AccountAccessor) {
                return (AccountAccessor) iInterface;
            }
            return new Proxy(binder);
        }

        protected Stub() {
            super(null);
        }

        public static final class Proxy extends BinderProxyBase2 implements AccountAccessor {
            public Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.common.internal.IAccountAccessor");
            }

            public final Account getAccount() throws RemoteException {
                Parcel p2 = transactForReply(2, obtainData());
                Account account = ParcelUtils.readParcelable(p2, Account.CREATOR);
                // The reply parcel is recycled only after the Account has been read out of it.
                p2.recycle();
                return account;
            }
        }
    }
}
