/*
 * Lite protobuf message with a header_ field and repeated Action and Signal lists. dynamicMethod
 * looks up the method number, minus one, in MethodSwitchMap.cases. The chosen case builds an
 * instance or Builder, describes the fields, returns the default instance or lazily creates one
 * shared parser.
 */
package unnamed;

public final class ModelSettings extends
    GeneratedMessageLite<ModelSettings, ModelSettings.Builder> implements
    MessageLiteOrBuilder {
  public static volatile Parser<ModelSettings> PARSER;
  public static final ModelSettings DEFAULT_INSTANCE = new ModelSettings();
  public int bitField0_;
  public Header header_;
  public ProtobufList<Action> actions_;
  public ProtobufList<Signal> signals_;

  /**
   * Only the two lists are initialised; header_ and bitField0_ keep their Java defaults of null
   * and zero.
   */
  public ModelSettings() {
    this.actions_ = emptyProtobufList();
    this.signals_ = emptyProtobufList();
  }

  public static ModelSettings getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object dynamicMethod(int method, Object arg0, Object arg1) {
    Parser parser;
    // The mapped case number selects the requested operation
    switch (MethodSwitchMap.cases[method - 1]) {
      case 1:
        return new ModelSettings();
      case 2:
        return new Builder(null);
      case 3:
        Object[] objects = new Object[]{"", "", Action.class, "", Signal.class, ""};
        return newMessageInfo(DEFAULT_INSTANCE, "", objects);
      case 4:
        return DEFAULT_INSTANCE;
      case 5:
        // The local copy avoids a second volatile read; the re-check inside the lock makes a
        // thread reuse a parser another thread just stored rather than replace it.
        parser = PARSER;
        if (parser == null) {
          synchronized (ModelSettings.class) {
            parser = PARSER;
            if (parser == null) {
              parser = new DefaultInstanceParser<>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }

        return parser;
      case 6:
        return (byte) 1;
      case 7:
        return null;
      default:
        throw new UnsupportedOperationException();
    }
  }

  static {
    // Runs after the static fields above, so DEFAULT_INSTANCE is non-null when registered.
    GeneratedMessageLite.registerDefaultInstance(ModelSettings.class, DEFAULT_INSTANCE);
  }

  public static final class Builder extends GeneratedMessageLite.Builder<ModelSettings, Builder> implements MessageLiteOrBuilder {
    public Builder() {
      super(ModelSettings.getDefaultInstance());
    }

    public Builder(MethodSwitchMap marker) {
      this();
    }
  }
}
