/*
 * Groups four integer resource identifiers as named compile-time constants so other code can refer
 * to them.
 */
package unnamed;

public final class ExtraResourceIds {
  public static final int playlist_titles = 0x7f030002;
  public static final int reverb = 0x7f030003;

  public static final int cast_mini_controller_default_control_buttons = 0x7f030001;
  public static final int cast_expanded_controller_default_control_buttons = 0x7f030000;
}
