// Stand-in for the synthetic marker class javac adds to protobuf's CodedInputStream for its private constructors;
// it carries nothing and callers pass null.
package unnamed;

public final class ReaderToken {
    private ReaderToken() {
    }
}
