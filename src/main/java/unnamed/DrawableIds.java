/*
 * Gathers drawable resource ids in one class: the first group are fixed integer literals, and the
 * second group copy their values from the generated R.drawable class.
 */
package unnamed;

public final class DrawableIds {
  /**
   * These literals are fixed when this class is compiled, so they match the drawables only while
   * the resource table keeps assigning exactly these ids; regenerated resources can shift them
   * with no compile error, unlike the R.drawable fields below.
   */
  public static final int common_full_open_on_phone = 2131230879;
  public static final int common_google_signin_btn_icon_dark = 2131230880;
  public static final int common_google_signin_btn_icon_dark_focused = 2131230881;
  public static final int common_google_signin_btn_icon_dark_normal = 2131230882;
  public static final int common_google_signin_btn_icon_dark_normal_background = 2131230883;
  public static final int common_google_signin_btn_icon_disabled = 2131230884;
  public static final int common_google_signin_btn_icon_light = 2131230885;
  public static final int common_google_signin_btn_icon_light_focused = 2131230886;
  public static final int common_google_signin_btn_icon_light_normal = 2131230887;
  public static final int common_google_signin_btn_icon_light_normal_background = 2131230888;
  public static final int common_google_signin_btn_text_dark = 2131230889;
  public static final int common_google_signin_btn_text_dark_focused = 2131230890;
  public static final int common_google_signin_btn_text_dark_normal = 2131230891;
  public static final int common_google_signin_btn_text_dark_normal_background = 2131230892;
  public static final int common_google_signin_btn_text_disabled = 2131230893;
  public static final int common_google_signin_btn_text_light = 2131230894;
  public static final int common_google_signin_btn_text_light_focused = 2131230895;
  public static final int common_google_signin_btn_text_light_normal = 2131230896;
  public static final int common_google_signin_btn_text_light_normal_background = 2131230897;
  /**
   * The literals run consecutively from 2131230879 to 2131230897 and then jump to 2131230919, so
   * this group is not one contiguous range.
   */
  public static final int googleg_disabled_color_18 = 2131230919;
  public static final int googleg_standard_color_18 = 2131230920;

  /**
   * Values read from R.drawable follow whatever ids the current build assigns, so these names stay
   * tied to the right drawables when resources change.
   */
  public static final int ic_more_24dp = R.drawable.ic_more_24dp;
  public static final int ic_save_24dp = R.drawable.ic_save_24dp;
  public static final int img_album = R.drawable.img_album;
  public static final int img_album_dark = R.drawable.img_album_dark;
  public static final int img_artist_dark = R.drawable.img_artist_dark;
  public static final int notification_close_normal = R.drawable.notification_close_normal;
  public static final int selected_active = R.drawable.selected_active;
  public static final int selected_dark = R.drawable.selected_dark;
  public static final int selected_light = R.drawable.selected_light;
  public static final int sh_card_bg = R.drawable.sh_card_bg;
  public static final int ve_album_mini = R.drawable.ve_album_mini;
  public static final int ve_artist_micro = R.drawable.ve_artist_micro;
  public static final int ve_artist_mini = R.drawable.ve_artist_mini;
  public static final int ve_folder_mini = R.drawable.ve_folder_mini;
  public static final int ve_genre_mini = R.drawable.ve_genre_mini;
  public static final int ve_music = R.drawable.ve_music;
  public static final int ve_pause = R.drawable.ve_pause;
  public static final int ve_play = R.drawable.ve_play;
  public static final int ve_play_mini = R.drawable.ve_play_mini;
  public static final int ve_playlist_mini = R.drawable.ve_playlist_mini;
  public static final int ve_playlist_music = R.drawable.ve_playlist_music;
  public static final int ve_queue_mini = R.drawable.ve_queue_mini;
  public static final int ve_shuffle_mini = R.drawable.ve_shuffle_mini;
}
