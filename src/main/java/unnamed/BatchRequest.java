/*
 * Lite protobuf message holding a repeated list of BatchItem entries. Its dynamicMethod takes the
 * requested method number, looks it up in MethodSwitchMap.cases, and returns one of these: a new
 * instance, a Builder, message info, the shared default instance, or a lazily built parser. The
 * static block registers DEFAULT_INSTANCE when the class loads.
 */
package unnamed;

/**
 * Batch request descriptor.
 */
public final class BatchRequest
    extends GeneratedMessageLite<BatchRequest, BatchRequest.Builder>
    implements MessageLiteOrBuilder {

    public static volatile Parser<BatchRequest> PARSER;
    public final static BatchRequest DEFAULT_INSTANCE = new BatchRequest();
    /**
     * Set to the empty list by the constructor, so it is never null once an instance exists.
     */
    public ProtobufList<BatchItem> items_;

    static {
        // Static initializers run in textual order, so DEFAULT_INSTANCE is already built when it
        // is registered here.
        GeneratedMessageLite.registerDefaultInstance(BatchRequest.class, DEFAULT_INSTANCE);
    }

    public BatchRequest() {
        items_ = GeneratedMessageLite.emptyProtobufList();
    }

    public static BatchRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The number is shifted down by one before indexing, so a method of 0 throws
     * ArrayIndexOutOfBoundsException; no case reads arg0 or arg1.
     */
    @Override
    public final Object dynamicMethod(int method, Object arg0,
                                      Object arg1) {
        // The mapped case number selects the requested operation
        switch (MethodSwitchMap.cases[method - 1]) {
            case 1:
                return new BatchRequest();
            case 2:
                return new Builder(null);
            case 3: {
                final String OBJECTS = "";
                Object[] objects = new Object[] {
                    "",
                    BatchItem.class
                };
                return newMessageInfo(DEFAULT_INSTANCE, OBJECTS, objects);
            }
            case 4: {
                return DEFAULT_INSTANCE;
            }
            case 5: {
                // Double-checked locking: the volatile PARSER is read once into a local and, only
                // if null, read again under the class lock, so concurrent callers share a single
                // stored parser.
                Parser<BatchRequest> parser = PARSER;
                if (parser == null) {
                    synchronized (BatchRequest.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case 6: {
                return (byte) 1;
            }
            case 7: {
                return null;
            }
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder
        extends GeneratedMessageLite.Builder<BatchRequest, Builder>
        implements MessageLiteOrBuilder {

        public Builder() {
            super(BatchRequest.getDefaultInstance());
        }

        public Builder(MethodSwitchMap marker) {
            this();
        }
    }
}
