// Stand-in for the cast internal request-progress listener (zz-named in cast 18.1.0); members its callers use.
package unnamed;

public interface ProgressListener2 {
    void onTimeout(int statusCode);
}
