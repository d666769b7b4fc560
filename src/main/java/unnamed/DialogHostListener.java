package unnamed;

/**
 * Host activity that keeps the dialogs it shows, so it can pass configuration changes on to them.
 */
public interface DialogHostListener {

    void addListener(DialogCallbacks listener);

    void removeListener(DialogCallbacks listener);
}
