package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds the DatabaseHelperProvider (an open activity or the music service) a context belongs to,
 * so callers share its open helper; null when there is none and callers open their own.
 */
public class DatabaseLocator {
    public static DatabaseHelperProvider getProvider(Context context) {
        if (context instanceof DatabaseHelperProvider) {
            return (DatabaseHelperProvider) context;
        } else if (context instanceof ContextWrapper) {
            return getProvider(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }
}
