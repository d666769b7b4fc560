/*
 * Packages a seek of the given controller, with a name and a position, as a Runnable. On run it
 * passes the stored values to the static PlaybackController.seek.
 */
package unnamed;

public final class PlaybackSeekTask implements Runnable {
	public final String name;
	public final long position;
	public final PlaybackController controller;

	public PlaybackSeekTask(PlaybackController controller, String name, long position) {
		this.controller = controller;
		this.name = name;
		this.position = position;
	}

	@Override
	public final void run() {
		PlaybackController.seek(controller, name, position);
	}
}
