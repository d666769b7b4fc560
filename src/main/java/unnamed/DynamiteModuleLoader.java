package unnamed;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public final class DynamiteModuleLoader implements DynamiteModule.a {


    @Override
    public final a_2 a(Context context, String moduleId, b policy) {
        a_2 result = new a_2();
        if ((result.b = policy.b(context, moduleId, true)) != 0) {
            result.c = 1;

        } else if ((result.a = policy.a(context, moduleId)) != 0) {
            result.c = -1;
        }

        return result;
    }

}
