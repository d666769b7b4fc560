// Stand-in for a crash-reporting SDK's report interface (no served library holds that SDK); members
// NativeReportFile uses.
package unnamed;

import java.io.File;
import java.util.Map;

public interface CrashReport {
    /** Where a report came from; NativeReportFile is the native one. */
    enum Type {
        NATIVE
    }

    File[] listFiles();

    File getFile();

    String getFileName();

    Type getType();

    void remove();

    Map<String, String> getMetadata();

    String getIdentifier();
}
