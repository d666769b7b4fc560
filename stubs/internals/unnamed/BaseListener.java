// Stand-in for the cast internal channel base that request trackers extend (zz-named in cast 18.1.0); members its
// callers use.
package unnamed;

public class BaseListener {
    public final String name;
    public final String tag;
    public final String extra;

    public BaseListener(String name, String tag, String extra) {
        this.name = name;
        this.tag = tag;
        this.extra = extra;
    }

    /** Called when the pending requests time out; the base has nothing to tell. */
    public void notifyTimeout() {
    }
}
