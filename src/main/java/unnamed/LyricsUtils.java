/*
 * Loads and parses time-synced lyrics in LRC format into a TimedEntryList, and maps a playback
 * time to the line to show. Text comes from a sibling .lrc file (loadLrcFile) or the audio file's
 * tag (readEmbeddedLyrics), and both use detectCharset to guess the byte encoding. parseLyrics
 * unwraps an optional JSON object with a "lyric" field and feeds every line to parseLrcLine. That
 * method stores header tags and adds one entry per timestamp; the entries are then sorted by time.
 * findLineIndex reads the sorted entries plus the list's startTime offset.
 */
package unnamed;

import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.datatype.AbstractDataType;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.json.JSONObject;

public class LyricsUtils {

	/**
	 * Closes each non-null argument and swallows IOExceptions, so cleanup in finally blocks cannot
	 * throw.
	 */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable c : closeables) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Peeks up to 8192 bytes and resets the stream, so the caller still reads from the start; the
	 * mark limit equals the sample size, which keeps reset valid. Returns the first detected
	 * charset name the JVM supports, or null for an empty stream or no usable match.
	 */
	public static String detectCharset(BufferedInputStream is)
			throws IOException {
		is.mark(8192);
		byte[] buf = new byte[8192];
		int rc, size = 8192, offset = 0;

		// read may return fewer bytes than asked for, so this loops until the buffer fills or the
		// stream ends.
		while (size > 0 && (rc = is.read(buf, offset, size)) > 0) {
			offset += rc;
			size -= rc;
		}

		is.reset();
		if (offset == 0) {
			return null;
		}

		// Copies to an exact-length array so the detector sees only the bytes actually read.
		byte[] newbuf = buf;
		if (offset != buf.length) {
			newbuf = new byte[offset];
			System.arraycopy(buf, 0, newbuf, 0, offset);
		}

		CharsetDetector detector = new CharsetDetector();
		detector.setText(newbuf);

		CharsetMatch[] matches = detector.detectAll();
		if (matches != null) {
			for (CharsetMatch m : matches) {
				final String n = m.getName();
				if (Charset.isSupported(n)) {
					return n;
				}
			}
		}

		return null;
	}

	/**
	 * Returns -2 when there are no lyrics, and -1 for a negative time or a time before the first
	 * line. Otherwise it returns the index of the last entry whose timestamp plus startTime is at
	 * or before currentTime; entries must be sorted. Example: timestamps 0, 5000 and 9000 with
	 * startTime 0 and currentTime 6000 break at index 1, while currentTime 12000 runs to the end
	 * and yields 2.
	 */
	public static int findLineIndex(TimedEntryList lyrics, long currentTime) {
		if (lyrics == null || lyrics.entries.isEmpty()) {
			return -2;
		}

		if (currentTime < 0) {
			return -1;
		}
		
		List<TimedEntryList.TimedEntry> l = lyrics.entries;
		// no line is shown before the time of the first entry
		if (l.get(0).timestamp + lyrics.startTime > currentTime) {
			return -1;
		}

		int index = 0;
		for (; index < l.size() - 1; ++index) {
			if (l.get(index + 1).timestamp + lyrics.startTime > currentTime) {
				break;
			}
		}

		// reached the last entry
		if (index >= l.size() - 1) {
			// Here -2 is only a marker that the return turns back into the last index, so this
			// path never returns -2.
			index = -2;
		}

		return index == -2 ? l.size() - 1 : index;
	}

	/**
	 * Parses one trimmed LRC line. Header tags like [ti:...], [ar:...] and [offset:...] set fields
	 * on lyrics. A line of timestamps such as "[00:12.50][01:03.00]Hello" adds "Hello" once at
	 * each time (12500 and 63000 ms). Returns false on an unclosed bracket or a bracket without a
	 * colon, and true otherwise. A bracket tag that is not recognised and does not start with a
	 * digit ends parsing of the line.
	 */
	public static boolean parseLrcLine(String lineText,
			TimedEntryList lyrics) {
		lineText = lineText.trim();

		final int len = lineText.length();
		int leftBracket = lineText.indexOf('[', 0);
		while (leftBracket != -1) {
			int rightBracket = lineText.indexOf(']', leftBracket);
			// indexOf gives -1 when no ']' follows; since leftBracket is at least 0, a found ']'
			// is at least 1, so a value below 1 means unclosed.
			if (rightBracket < 1) {
				return false;
			}

			// Parse part between brackets, get metadata
			String part = lineText.substring(leftBracket + 1, rightBracket);
			// Limit 2 keeps colons inside the value, so [ti:a:b] sets the title to "a:b".
			String[] tokens = part.split(":", 2);
			if (tokens.length < 2) {
				return false;
			}
			if (tokens[0].equalsIgnoreCase("ti")) {
				lyrics.tag = tokens[1].trim();
			} else if (tokens[0].equalsIgnoreCase("ar")) {
				lyrics.label = tokens[1].trim();
			} else if (tokens[0].equalsIgnoreCase("al")) {
				lyrics.value = tokens[1].trim();
			} else if (tokens[0].equalsIgnoreCase("by")) {
				lyrics.lastSource = tokens[1].trim();
			} else if (tokens[0].equalsIgnoreCase("au")) {
				lyrics.lastTag = tokens[1].trim();
			} else if (tokens[0].equalsIgnoreCase("length")) {
				lyrics.maxTime = parseTimestamp(tokens[1].trim(), lyrics);
			} else if (tokens[0].equalsIgnoreCase("offset")) {
				// The "offset:" prefix lets parseOffset's two-part split accept the value. A
				// non-integer value throws NumberFormatException, which parseLyrics catches,
				// aborting the whole parse.
				lyrics.startTime = parseOffset("offset:" + tokens[1].trim());
			} else if (tokens[0].length() > 0
					&& Character.isDigit(tokens[0].charAt(0))) {
				// save time lyrics pair
				List<Long> timestampList = new LinkedList<>();
				// parseTimestamp returns -1 for text it can't read, so bad times are dropped
				// instead of stored.
				long t = parseTimestamp(part, lyrics);
				if (t != -1) {
					timestampList.add(t);
				}

				// Check next set of timestamp, construct timed-lyrics list
				while (len > rightBracket + 2
						&& lineText.charAt(rightBracket + 1) == '[') {
					leftBracket = rightBracket + 1;
					rightBracket = lineText.indexOf(']', leftBracket);
					if (rightBracket == -1) {
						return false;
					}
					part = lineText.substring(leftBracket + 1, rightBracket);
					t = parseTimestamp(part, lyrics);
					if (t != -1) {
						timestampList.add(t);
					}
				}

				// Empty when the line holds only timestamps, and such entries are still added.
				final String text = lineText.substring(rightBracket + 1);
				for (long num : timestampList) {
					lyrics.add(text, num);
				}
			} else {
				return true;
			}

			// After a timestamp group, this finds any later '[' inside the lyric text itself,
			// which is then parsed as another tag.
			leftBracket = lineText.indexOf('[', rightBracket + 1);
		}
		return true;
	}

	/**
	 * Accepts "0" or "offset:<int>" and returns the int; any other shape gives 0. Example:
	 * "offset:-300" splits into two parts and yields -300.
	 */
	public static int parseOffset(String text) {
		if (text.equalsIgnoreCase("0")) {
			return 0;
		} else {
			final String[] parts = text.split(":");
			if (parts.length == 2 && parts[0].equalsIgnoreCase("offset")) {
				return Integer.parseInt(parts[1]);
			} else {
				return 0; // unknown format
			}
		}
	}

	/**
	 * Converts "mm:ss" or "mm:ss" with a 1–3 digit fraction to milliseconds, or returns -1.
	 * Because both ':' and '.' split the text, offset-style text reaching here while startTime is
	 * 0 sets startTime as a side effect.
	 */
	public static long parseTimestamp(String text, TimedEntryList lyrics) {
		// text: time part, like "00:28.22"
		String[] tokens = text.split("[:.]");

		// at least 2 parts (['minute', 'sec'], but may be
		// ['minute', 'sec', 'ms'] if millisecond part is fully qualified.
		if (tokens.length < 2) {
			return -1;
		}

		if (tokens.length == 2) {
			// Parse offset, for example "[offset:500]"
			try {
				// An offset is taken only while startTime is still 0; otherwise the text fails
				// minute parsing and yields -1.
				if (lyrics.startTime == 0) {
					if (tokens[0].equalsIgnoreCase("offset")) {
						lyrics.startTime = Integer.parseInt(tokens[1]);
						if (Logger2.enabled) {
							Logger2.debug("Lyrics Offset：" + lyrics.startTime);
						}
						return -1;
					}
				}

				// Parse min:sec
				final int minute = Integer.parseInt(tokens[0]);
				final int sec = Integer.parseInt(tokens[1]);
				if (minute < 0 || sec < 0 || sec >= 60) {
					throw new IllegalArgumentException("Lyrics time is illegal!");
				}

				// Example: "02:05" gives (120 + 5) * 1000 = 125000.
				return (minute * 60 + sec) * 1000L;
			} catch (Exception e) {
				return -1;
			}
		} else if (tokens.length == 3) {
			// Parse min:sec.ms
			try {
				final int minute = Integer.parseInt(tokens[0]);
				final int sec = Integer.parseInt(tokens[1]);
				final int ms = Integer.parseInt(tokens[2]);

				if (minute < 0 || sec < 0 || sec >= 60) {
					throw new IllegalArgumentException("Lyrics time is illegal!");
				}

				// ms legal range:  2 digit：[0 - 100)，3 digit：[0 - 1000)
				final int msLen = tokens[2].length();
				// The fraction is scaled by its digit count: ".5" is 500 ms, ".50" is 500 ms and
				// ".050" is 50 ms.
				if (msLen == 1) {
					return (minute * 60 + sec) * 1000L + ms * 100;
				} else if (msLen == 2) {
					return (minute * 60 + sec) * 1000L + ms * 10;
				} else if (msLen == 3) {
					return (minute * 60 + sec) * 1000L + ms;
				} else {
					throw new IllegalArgumentException("Lyrics time is illegal!");
				}
			} catch (Exception e) {
			}
		}

		// Reached for more than three tokens or for any failure in the three-token branch.
		return -1;
	}

	/**
	 * Looks for a file at the song's path with an .lrc extension, e.g. /music/a.mp3 becomes
	 * /music/a.lrc. Returns null when the path has no extension, the file is absent or reading
	 * fails. Lines are rejoined with \n before parsing.
	 */
	public static TimedEntryList loadLrcFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		// Determine LRC file path, use the same path of song.
		int pos = path.lastIndexOf(".");
		if (pos <= 0) {
			return null;
		}

		path = path.substring(0, pos) + ".lrc";
		File lrcFile = new File(path);
		if (!lrcFile.exists()) {
			return null;
		}

		// Read LRC file and parse
		BufferedReader reader = null;
		BufferedInputStream s = null;
		try {
			s = new BufferedInputStream(
					new FileInputStream(lrcFile), 8192);
			// Detection must run before the reader wraps the stream, since it relies on mark/reset
			// of the raw buffered stream; UTF-8 is the fallback.
			String charset = detectCharset(s);
			if (TextUtils.isEmpty(charset)) {
				charset = "UTF-8";
			}

			reader = new BufferedReader(new InputStreamReader(s, charset), 8192);
			StringBuilder lyricsContent = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (lyricsContent.length() > 0) {
					lyricsContent.append("\n");
				}
				lyricsContent.append(line);
			}

			return parseLyrics(lyricsContent.toString());
		} catch (Throwable e) {
			Logger2.error("Error when load lyrics file: " + e.getMessage());
			Logger2.logError(e);
		} finally {
			// Once created, the reader owns the stream, so closing it also closes s; s is closed
			// directly only if the reader was never built.
			closeQuietly(reader == null ? s : reader);
		}

		return null;
	}

	/**
	 * Returns tag lyrics and prefers a charset-detected decode of an ID3v2 lyrics frame's raw
	 * bytes over the library's own string. Returns null on a missing tag or any error.
	 */
	public static String readEmbeddedLyrics(String path) {
		try {
			AudioFile f = AudioFileIO.read(new File(path));
			Tag tag = f.getTag();
			if (tag == null) {
				return null;
			}

			TagField field = tag.getFirstField(FieldKey.LYRICS);
			if (field instanceof AbstractID3v2Frame) {
				AbstractTagFrameBody frames = ((AbstractID3v2Frame) field).getBody();
				if (frames != null) {
					AbstractDataType f1 = frames.getObject("Lyrics");
					if (f1 != null) {
						// Detect the charset of the embedded lyrics bytes.
						byte[] buf = f1.writeByteArray();
						BufferedInputStream s = new BufferedInputStream(
								new ByteArrayInputStream(buf));
						String charset = detectCharset(s);
						s.close();
						if (!TextUtils.isEmpty(charset)) {
							return new String(buf, charset);
						}
					}
				}
			}

			// Fallback when the field is not an ID3v2 frame or detection found no charset.
			return tag.getFirst(FieldKey.LYRICS);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Returns null for empty input, any error, or when hasEntries reports no timed entries, e.g.
	 * tag-only text like "[ti:Song]".
	 */
	public static TimedEntryList parseLyrics(String lyricsText) {
		if (TextUtils.isEmpty(lyricsText)) {
			return null;
		}
		lyricsText = lyricsText.trim();

		BufferedReader reader = null;
		try {
			// Text that starts with '{' but fails JSON parsing is still parsed as LRC.
			if (lyricsText.startsWith("{")) {
				try {
					JSONObject lyricsObj = new JSONObject(lyricsText);
					if (lyricsObj.has("lyric")) {
						lyricsText = lyricsObj.getString("lyric");
					}
				} catch (Throwable t) {
					if (Logger2.enabled) {
						Logger2.warn("Lyrics starts with { but is not in JSON format: "
								+ lyricsText);
					}
				}
			}

			reader = new BufferedReader(new StringReader(lyricsText), 8192);
			ArrayList<TimedEntryList.TimedEntry> goodArray = new ArrayList<>();

			final TimedEntryList parsedLyrics = new TimedEntryList(goodArray);
			String line;
			while ((line = reader.readLine()) != null) {
				// Return values are ignored, so a malformed line is skipped and later lines are
				// still read.
				parseLrcLine(line, parsedLyrics);
			}

			// Sort the entries by time
			AppUtils.sortSafely(parsedLyrics.entries, new TimedEntryList.EntryTimeComparator());
			
			// Entries were sorted just above because a line like [01:00][00:10] adds them out of
			// order, and findLineIndex needs ascending times.
			if (parsedLyrics.hasEntries()) {
				return parsedLyrics;
			}

			return null;
		} catch (Throwable t) {
			Logger2.error("Error when load lyrics string: " + t.getMessage());
			Logger2.logError(t);
		} finally {
			LyricsUtils.closeQuietly(reader);
		}

		return null;
	}
}
