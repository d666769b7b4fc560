package unnamed;

/** Debug reporter for objects that should be gone (AppUtils.reportDebugError). */
public class ErrorReporter {
    public void report(Object leaked) {
        Logger2.error("Leaked: {0}", leaked);
    }
}
