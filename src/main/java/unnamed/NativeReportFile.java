/*
 * Crash report backed by a directory of native report files. Listing and naming come from the
 * directory, getType reports NATIVE, and getFile, getMetadata and getIdentifier return null.
 */
package unnamed;

import java.io.File;
import java.util.Map;

public class NativeReportFile implements CrashReport {

    public final File directory;

    public NativeReportFile(File dir) {
        directory = dir;
    }

    @Override
    public File[] listFiles() {
        return directory.listFiles();
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getFileName() {
        return directory.getName();
    }

    @Override
    public CrashReport.Type getType() {
        return CrashReport.Type.NATIVE;
    }

    @Override
    public void remove() {
        // Files are deleted before the directory because File.delete removes a directory only when
        // it is empty.
        for (File file : listFiles()) {
            CrashLogger.getLogger().debug("Removing native report file at " + file.getPath());
            file.delete();
        }

        // Logged before the delete call, so this line appears whether or not the directory is
        // actually removed.
        CrashLogger.getLogger().debug("Removing native report directory at " + directory);
        directory.delete();
    }

    @Override
    public Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return null;
    }
}
