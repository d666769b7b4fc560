/*
 * Collects tag and time pairs into a caller-supplied list held by reference, alongside string and
 * time fields set elsewhere. add appends one TimedEntry per call, and hasEntries reports whether
 * that list is non-empty.
 */
package unnamed;

import java.util.Comparator;
import java.util.List;

public final class TimedEntryList
{
	public String value;
	public String label;
	public long maxTime;
	public long startTime;
	public String lastTag;
	public String tag;
	public String lastSource;
	public final List<TimedEntry> entries;

	public TimedEntryList(final List<TimedEntry> entries) {
		this.entries = entries;
	}

	public void add(final String tag, final long timeInMs) {
		final TimedEntry entry = new TimedEntry(tag, timeInMs);
		this.entries.add(entry);
	}

	public boolean hasEntries() {
		return !this.entries.isEmpty();
	}

	public static class EntryTimeComparator implements Comparator<TimedEntry>
	{
		@Override
		public int compare(final TimedEntry o1, final TimedEntry o2) {
			// Orders entries by ascending timestamp; Long.compare avoids the overflow a
			// subtraction of two longs could hit.
			return Long.compare(o1.timestamp, o2.timestamp);
		}
	}

	public static class TimedEntry
	{
		public String name;
		public long timestamp;

		public TimedEntry(final String name, final long timestamp) {
			this.name = name;
			this.timestamp = timestamp;
		}
	}
}
