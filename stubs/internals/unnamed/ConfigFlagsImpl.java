package unnamed;

// Stand-in for the Play services measurement default behind ConfigProvider (no served library
// exposes it under this name); same defaults as DefaultConfigFlags.
public final class ConfigFlagsImpl extends DefaultConfigFlags {
}
