// Stand-in for the cast internal binder callback that receives the answer for a set of names (zz-named in cast
// 18.1.0); members its callers use.
package unnamed;

import android.os.IInterface;

public interface NameResultHolder extends IInterface {
}
