/*
 * Guesses the character encoding of a byte array by copying it into a bounded buffer, tallying
 * byte frequencies and asking each enabled prober to produce a match. setInput comes first;
 * detectCharsets then calls filterInput, which fills filteredInput, length, byteCounts and
 * hasC1Bytes for the probers to read through this detector. Probers that return null add nothing,
 * and the remaining matches come back in descending order.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EncodingDetector
{
	public boolean stripTags;
	public boolean hasC1Bytes;
	public static final List<ProberEntry> PROBERS;
	/**
	 * When set, it overrides each entry's default flag by index into PROBERS, so it needs at least
	 * as many elements as that list.
	 */
	public boolean[] enabledProbers;
	public int length;
	public byte[] rawInput;
	public int rawLength;
	public InputStream inputStream;
	public byte[] filteredInput;
	public short[] byteCounts;

	public EncodingDetector()
	{
		// Analysis never looks at more than 8000 bytes of input.
		this.filteredInput = new byte[8000];
		this.byteCounts = new short[256];
		this.hasC1Bytes = false;
		this.stripTags = false;
	}

	public EncodingDetector setInput(final byte[] newInput) {
		this.rawInput = newInput;
		this.rawLength = newInput.length;
		return this;
	}

	public SortableItem[] detectCharsets() {
		final List<SortableItem> matches = new ArrayList<>();
		this.filterInput();
		for (int i = 0; i < EncodingDetector.PROBERS.size(); ++i) {
			final ProberEntry entry = PROBERS.get(i);
			final boolean enabled = (this.enabledProbers != null) ? this.enabledProbers[i] : entry.enabled;
			if (enabled) {
				final SortableItem m = entry.prober.createFor(this);
				if (m != null) {
					matches.add(m);
				}
			}
		}
		// Sorting ascending and then reversing puts the highest-ranked match first, by
		// SortableItem's own ordering.
		Collections.sort(matches);
		Collections.reverse(matches);
		return matches.toArray(new SortableItem[matches.size()]);
	}

	public final void filterInput() {
		int numTags = 0;
		int numEnd = 0;
		if (this.stripTags) {
			boolean inTag = false;
			int offset = 0;
			for (int i = 0; i < this.rawLength && offset < this.filteredInput.length; ++i) {
				final byte c = this.rawInput[i];
				// 60 and 62 are the ASCII codes of '<' and '>'; a '<' met while already inside a
				// tag is counted in numEnd.
				if (c == 60) {
					if (inTag) {
						++numEnd;
					}
					inTag = true;
					++numTags;
				}
				if (!inTag) {
					this.filteredInput[offset++] = c;
				}
				if (c == 62) {
					inTag = false;
				}
			}
			this.length = offset;
		}
		// Fall back to the raw bytes when tag stripping left too little to analyse
		if (numTags < 5 || numTags / 5 < numEnd || (this.length < 100 && this.rawLength > 600)) {
			// With stripTags off, numTags stays 0, so this raw copy always runs. Otherwise, for
			// example, 10 tags with numEnd 3 gives 10/5 = 2 < 3, so raw bytes are used; the same
			// happens when under 100 bytes survive from over 600.
			final int limit = (this.rawLength > 8000) ? 8000 : this.rawLength;
			int offset = 0;
			for (int j = 0; j < limit; ++j) {
				final byte b = this.rawInput[j];
				this.filteredInput[offset++] = b;
			}
			this.length = offset;
		}
		// Counts are reset on each call; a short can hold the at most 8000 occurrences of one byte
		// value.
		Arrays.fill(this.byteCounts, (short)0);
		for (int i = 0; i < this.length; ++i) {
			final int b2 = this.filteredInput[i] & 0xFF;
			final short[] byteCounts = this.byteCounts;
			final int n = b2;
			++byteCounts[n];
		}
		this.hasC1Bytes = false;
		// Bytes 128 to 159 are the C1 control range; a single occurrence sets hasC1Bytes.
		for (int i = 128; i <= 159; ++i) {
			if (this.byteCounts[i] != 0) {
				this.hasC1Bytes = true;
				break;
			}
		}
	}

	static {
		// List order fixes each prober's index for enabledProbers; the last four are off by
		// default, and wrapping the list as unmodifiable keeps those indices stable.
		final List<ProberEntry> candidates = new ArrayList<>();
		candidates.add(new ProberEntry(new Utf8Prober(), true));
		candidates.add(new ProberEntry(new UnicodeProbers.Utf16Be(), true));
		candidates.add(new ProberEntry(new UnicodeProbers.Utf16Le(), true));
		candidates.add(new ProberEntry(new UnicodeProbers.Utf32Be(), true));
		candidates.add(new ProberEntry(new UnicodeProbers.Utf32Le(), true));
		candidates.add(new ProberEntry(new MultiByteProbers.ShiftJis(), true));
		candidates.add(new ProberEntry(new Iso2022Probers.Jp(), true));
		candidates.add(new ProberEntry(new Iso2022Probers.Cn(), true));
		candidates.add(new ProberEntry(new Iso2022Probers.Kr(), true));
		candidates.add(new ProberEntry(new MultiByteProbers.Gb18030(), true));
		candidates.add(new ProberEntry(new MultiByteProbers.Euc.Jp(), true));
		candidates.add(new ProberEntry(new MultiByteProbers.Euc.Kr(), true));
		candidates.add(new ProberEntry(new MultiByteProbers.Big5(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_1(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_2(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_5(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_6(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_7(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_8I(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_8(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Windows1251(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Windows1256(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Koi8R(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Iso8859_9(), true));
		candidates.add(new ProberEntry(new SingleByteProbers.Ibm424Rtl(), false));
		candidates.add(new ProberEntry(new SingleByteProbers.Ibm424Ltr(), false));
		candidates.add(new ProberEntry(new SingleByteProbers.Ibm420Rtl(), false));
		candidates.add(new ProberEntry(new SingleByteProbers.Ibm420Ltr(), false));
		PROBERS = Collections.unmodifiableList((List<? extends ProberEntry>)candidates);
	}

	/**
	 * Pairs a prober with whether it runs when enabledProbers is null.
	 */
	public static class ProberEntry
	{
		public ListEntry prober;
		public boolean enabled;

		public ProberEntry(final ListEntry prober, final boolean enabled) {
			this.prober = prober;
			this.enabled = enabled;
		}
	}
}
