/*
 * Pairs a song with a time and orders pairs by ascending time, breaking ties with the song-title
 * comparator so equal times still have a defined order.
 */
package unnamed;

import dall.studio.Dall.Player.model.Song;

public class TimedSong implements Comparable<TimedSong> {
	public final Song song;
	public final long time;

	public TimedSong(Song song, long time) {
		this.song = song;
		this.time = time;
	}

	@Override
	public int compareTo(TimedSong song) {
		int i = compareLong(this.time, song.time);
		if(i == 0){
			return Comparators.getSongTitleComparator().compare(this.song, song.song);
		}
		return i;
	}

	/**
	 * Returns -1, 0 or 1 by comparison rather than subtraction, which could overflow for longs.
	 */
	public static int compareLong(long left, long right) {
		return left < right ? -1 : (left == right ? 0 : 1);
	}
}
