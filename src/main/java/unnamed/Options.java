/*
 * Defines a message type with two int values and a bit field, sharing one default instance that is
 * built and passed to td0.m when the class loads. Method j maps its id through fc0.a and answers
 * with a fresh instance, a builder, the default instance, a lazily built shared parser, the byte
 * 1, or null; other cases throw. Builder always starts from the default instance.
 */
package unnamed;

public final class Options extends td0<Options, Options.Builder> implements cf0 {
    /**
     * Volatile so a thread reading it outside the lock in case 5 sees the parser another thread
     * stored.
     */
    public static volatile kf0<Options> PARSER;
    public static final Options DEFAULT_INSTANCE;
    public int bitField0_;
    public int firstValue_;
    public int secondValue_;

    public static final class Builder
    extends td0.a<Options, Builder>
    implements cf0 {
        public Builder() {
            super(Options.getDefaultInstance());
        }

        public Builder(fc0 unused) {
            this();
        }
    }

    static {
        DEFAULT_INSTANCE = new Options();
        td0.m(Options.class, DEFAULT_INSTANCE);
    }

    public static Options getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    // Dispatches the generated-message operations selected by the method id.
    @Override
    public final Object j(int methodId, Object arg0, Object arg1) {
        // Ids are 1-based: methodId 1 reads fc0.a[0], so 0 or too large an id throws
        // ArrayIndexOutOfBoundsException.
        switch (fc0.a[methodId - 1]) {
            default: {
                throw new UnsupportedOperationException();
            }
            case 7: {
                return null;
            }
            case 6: {
                return (byte)1;
            }
            case 5: {
                kf0 parser = PARSER;
                if (parser == null) {
                    synchronized (Options.class) {
                        // Re-read under the lock so two racing threads cannot each store their own
                        // parser.
                        parser = PARSER;
                        if (parser == null) {
                            parser = new td0.c<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case 4: {
                return DEFAULT_INSTANCE;
            }
            case 3: {
                Object[] objects = {"", "", e80.e(), ""};
                return td0.k(DEFAULT_INSTANCE, "", objects);
            }
            case 2: {
                return new Builder(null);
            }
            // Falls through to the final return, yielding a new empty Options.
            case 1: {
            }
        }
        return new Options();
    }
}
