/*
 * Small equality, hashing and toString helpers. equal treats two nulls as equal, and hash
 * delegates to Arrays.hashCode over the varargs. ToStringHelper collects "key=value" strings in
 * call order and renders them as SimpleName{k1=v1, k2=v2}.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Objects {

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... objects) {
        return Arrays.hashCode(objects);
    }

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self);
    }

    public static final class ToStringHelper {
        public final Object instance;
        public final List<String> values;

        public ToStringHelper(Object instance) {
            values = new ArrayList<String>();
            Preconditions.checkNotNull(instance);
            this.instance = instance;
        }

        public final ToStringHelper add(String k, Object v) {
            // Null keys are rejected, while a null value is rendered as "null" by String.valueOf.
            values.add(Preconditions.checkNotNull(k) + "=" + String.valueOf(v));
            return this;
        }

        @Override
        public final String toString() {

            StringBuilder myBuilder = new StringBuilder(100).append(instance.getClass().getSimpleName()).append('{');

            int size = values.size();
            for (int i = 0; i < size; i++) {
                myBuilder.append(values.get(i));
                // The separator goes only between entries, so a helper with no values gives, for
                // example, Foo{}.
                if (i < size - 1) {
                    myBuilder.append(", ");
                }
            }

            return myBuilder.append('}').toString();
        }
    }

}
