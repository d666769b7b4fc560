/*
 * Interface that combines a title and a description into one string.
 */
package unnamed;

public interface StringMerger {
    String merge(String title, String discription);
}
