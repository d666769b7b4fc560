// Stand-in for the cast framework media client internal whose seek a runnable runs later (zz-named in
// cast-framework 18.1.0, not public); members its callers use.
package unnamed;

public abstract class PlaybackController {
    public static void seek(PlaybackController controller, String name, long position) {
        controller.seekTo(name, position);
    }

    protected abstract void seekTo(String name, long position);
}
