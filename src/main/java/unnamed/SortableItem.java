/*
 * Pairs a display name with an integer order and sorts by the order alone, so two items with equal
 * order compare as equal whatever their names. The first constructor takes the name from the list
 * entry's title; the second uses the title passed in.
 */
package unnamed;

import androidx.annotation.NonNull;

import java.io.InputStream;

public class SortableItem implements Comparable<SortableItem> {
    /**
     * The only sort key used by compareTo.
     */
    public int order;
    
    public String getName() {
        return name;
    }
    
    public String name;
    
    public SortableItem(CharsetDetector cpu, ListEntry listEntry, int order) {
        this.order = order;
    
        if (cpu.g == null) {
            byte[] input = cpu.e;
            int length = cpu.f;
        }
        InputStream is = cpu.g;
        this.name = listEntry.getTitle();
    
        listEntry.getSubtitle();
    }
    
    public SortableItem(CharsetDetector cpu, ListEntry listEntry, int order, String title, String subtitle) {
        this.order = order;
    
        if (cpu.g == null) {
            byte[] input = cpu.e;
            int length = cpu.f;
        }
        InputStream is = cpu.g;
        this.name = title;
    }
    
    @Override
    public int compareTo(@NonNull SortableItem another) {
        // Compares explicitly rather than returning order minus another.order, which would
        // overflow for widely separated values such as Integer.MAX_VALUE and -1.
        if (order > another.order) {
            return 1;
        }
        
        if (order < another.order) {
            return -1;
        }
        
        return 0;
    }
}
