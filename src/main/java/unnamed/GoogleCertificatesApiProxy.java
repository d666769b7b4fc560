package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzj;

/**
 * The descriptor string must match the one the remote service checks.
 */
public final class GoogleCertificatesApiProxy extends qh0 implements k10
{
	public GoogleCertificatesApiProxy(IBinder delegate)
	{
		super(delegate, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
	}

	@Override
	public final boolean n2(zzj callerInstance, i30 wrappedCaller) throws RemoteException
	{
		final Parcel data = o3();
		rh0.d(data, callerInstance);
		rh0.c(data, wrappedCaller);
		final Parcel reply = p3(5, data);
		boolean result = rh0.e(reply);
		// The reply parcel is recycled only after the result has been read from it.
		reply.recycle();
		return result;
	}
}
