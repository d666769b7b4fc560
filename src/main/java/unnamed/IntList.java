package unnamed;

/**
 * Growable list of primitive ints.
 */
public class IntList {
    public int[] elements;
    public transient int size;

    public IntList() {
        // Capacity starts at 8 and doubles each time the array is full: 8, 16, 32 and so on.
        this.elements = new int[8];
        this.size = 0;
    }

    public void add(int value) {
        if (this.elements.length == size) {
            grow(this.elements.length * 2);
        }
        this.elements[size++] = value;
    }

    /**
     * Check whether this list contains the specified value.
     * <p>
     * Note: This method performs a linear search. Consider a different structure if you need
     * to use this method.
     *
     * @return {@code true} if the value is present, {@code false} otherwise.
     */
    public boolean contains(int target) {
        for (int i = 0; i < this.size; i++) {
            if (this.elements[i] == target) {
                return true;
            }
        }
        return false;
    }

    public int get(int index) {
        // Indices between size and capacity are rejected here. A negative index fails at the array
        // access, also with ArrayIndexOutOfBoundsException.
        if (index >= this.size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return this.elements[index];
    }

    /**
     * The new size must be at least this.size, or arraycopy throws. Only the first size elements
     * are copied.
     */
    public final void grow(int size) {
        int[] temp = new int[size];
        System.arraycopy(this.elements, 0, temp, 0, this.size);
        this.elements = temp;
    }

    public int getSize() {
        return this.size;
    }
}
