/*
 * Version policy that first asks policy.zza for a version; a non-zero result sets zzji to 1.
 * Otherwise a non-zero getLocalVersion result is stored in zzjg and sets zzji to -1, and when both
 * are zero zzji is left unset.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy;

public final class DynamiteModuleLoader implements DynamiteModule.VersionPolicy {


    @Override
    public final VersionPolicy.zza zza(Context context, String moduleId, VersionPolicy.zzb policy) throws DynamiteModule.LoadingException {
        VersionPolicy.zza result = new VersionPolicy.zza();
        if ((result.zzjh = policy.zza(context, moduleId, true)) != 0) {
            result.zzji = 1;

        } else if ((result.zzjg = policy.getLocalVersion(context, moduleId)) != 0) {
            result.zzji = -1;
        }

        return result;
    }

}
