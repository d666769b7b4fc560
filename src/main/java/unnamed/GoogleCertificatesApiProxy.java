/*
 * Wraps a remote IBinder under the IGoogleCertificatesApi descriptor passed to the superclass. zza
 * writes both arguments into the parcel from zza() and sends it with code 5. It then reads a
 * boolean from the reply and recycles the reply before returning.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzj;
import com.google.android.gms.common.internal.zzn;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzd;

public final class GoogleCertificatesApiProxy extends zzb implements zzn
{
	public GoogleCertificatesApiProxy(IBinder delegate)
	{
		super(delegate, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
	}

	@Override
	public final boolean zza(zzj callerInstance, IObjectWrapper wrappedCaller) throws RemoteException
	{
		final Parcel data = zza();
		zzd.zza(data, callerInstance);
		zzd.zza(data, wrappedCaller);
		final Parcel reply = zza(5, data);
		boolean result = zzd.zza(reply);
		reply.recycle();
		return result;
	}
}
