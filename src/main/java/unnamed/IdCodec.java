package unnamed;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Growable list of long ids (the long twin of IntList) with a text form: toString() gives the ids
 * joined by ',', and decode reads that text back.
 */
public class IdCodec {
    public long[] elements = new long[8];
    public int size;

    public void add(long value) {
        if (elements.length == size) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = value;
    }

    public long get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    public int size() {
        return size;
    }

    public boolean contains(long value) {
        for (int i = 0; i < size; i++) {
            if (elements[i] == value) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(elements[i]);
        }
        return builder.toString();
    }

    /** Reads the text of toString(); throws NumberFormatException on other text. */
    public static IdCodec decode(String text) {
        IdCodec codec = new IdCodec();
        if (!TextUtils.isEmpty(text)) {
            for (String part : text.split(",")) {
                codec.add(Long.parseLong(part.trim()));
            }
        }
        return codec;
    }
}
