/*
 * Table of named int constants with no behavior. Each name maps to one fixed id value, and callers
 * pass or compare these values by name.
 */
package unnamed;

public final class ResourceIds {

    public static final int accessibility_action_clickable_span = 2131296268;
    /**
     * The custom action ids follow the names in text order, not numeric order. Suffixes 10 through
     * 19 come right after 1, so _2 (2131296281) is greater than _19 (2131296280).
     */
    public static final int accessibility_custom_action_0 = 2131296269;
    public static final int accessibility_custom_action_1 = 2131296270;
    public static final int accessibility_custom_action_10 = 2131296271;
    public static final int accessibility_custom_action_11 = 2131296272;
    public static final int accessibility_custom_action_12 = 2131296273;
    public static final int accessibility_custom_action_13 = 2131296274;
    public static final int accessibility_custom_action_14 = 2131296275;
    public static final int accessibility_custom_action_15 = 2131296276;
    public static final int accessibility_custom_action_16 = 2131296277;
    public static final int accessibility_custom_action_17 = 2131296278;
    public static final int accessibility_custom_action_18 = 2131296279;
    public static final int accessibility_custom_action_19 = 2131296280;
    public static final int accessibility_custom_action_2 = 2131296281;
    public static final int accessibility_custom_action_20 = 2131296282;
    public static final int accessibility_custom_action_21 = 2131296283;
    public static final int accessibility_custom_action_22 = 2131296284;
    public static final int accessibility_custom_action_23 = 2131296285;
    public static final int accessibility_custom_action_24 = 2131296286;
    public static final int accessibility_custom_action_25 = 2131296287;
    public static final int accessibility_custom_action_26 = 2131296288;
    public static final int accessibility_custom_action_27 = 2131296289;
    public static final int accessibility_custom_action_28 = 2131296290;
    public static final int accessibility_custom_action_29 = 2131296291;
    public static final int accessibility_custom_action_3 = 2131296292;
    public static final int accessibility_custom_action_30 = 2131296293;
    public static final int accessibility_custom_action_31 = 2131296294;
    public static final int accessibility_custom_action_4 = 2131296295;
    public static final int accessibility_custom_action_5 = 2131296296;
    public static final int accessibility_custom_action_6 = 2131296297;
    public static final int accessibility_custom_action_7 = 2131296298;
    public static final int accessibility_custom_action_8 = 2131296299;
    public static final int accessibility_custom_action_9 = 2131296300;
    /**
     * Values rise with the names in text order but skip numbers; the last custom action is
     * 2131296300 and action_bar is 2131296302. An id therefore cannot be derived by adding to a
     * neighbor.
     */
    public static final int action_bar = 2131296302;
    public static final int action_bar_activity_content = 2131296303;
    public static final int action_bar_container = 2131296304;
    public static final int action_bar_root = 2131296305;
    public static final int action_bar_spinner = 2131296306;
    public static final int action_bar_subtitle = 2131296307;
    public static final int action_bar_title = 2131296308;
    public static final int action_container = 2131296309;
    public static final int action_context_bar = 2131296310;
    public static final int action_divider = 2131296311;
    public static final int action_image = 2131296312;
    public static final int action_menu_divider = 2131296313;
    public static final int action_menu_presenter = 2131296314;
    public static final int action_mode_bar = 2131296315;
    public static final int action_mode_bar_stub = 2131296316;
    public static final int action_mode_close_button = 2131296317;
    public static final int action_text = 2131296318;
    public static final int actions = 2131296319;
    public static final int activity_chooser_view_content = 2131296320;
    public static final int add = 2131296329;
    public static final int alertTitle = 2131296337;
    public static final int async = 2131296344;
    public static final int blocking = 2131296358;
    public static final int buttonPanel = 2131296368;
    public static final int checkbox = 2131296399;
    public static final int checked = 2131296400;
    public static final int chronometer = 2131296403;
    public static final int content = 2131296418;
    public static final int contentPanel = 2131296419;
    public static final int custom = 2131296424;
    public static final int customPanel = 2131296425;
    public static final int decor_content_parent = 2131296431;
    public static final int default_activity_button = 2131296432;
    public static final int dialog_button = 2131296439;
    public static final int edit_query = 2131296445;
    public static final int expand_activities_button = 2131296462;
    public static final int expanded_menu = 2131296465;
    public static final int forever = 2131296478;
    public static final int group_divider = 2131296503;
    public static final int home = 2131296516;
    public static final int icon = 2131296523;
    public static final int icon_group = 2131296525;
    public static final int image = 2131296529;
    public static final int info = 2131296535;
    public static final int italic = 2131296537;
    public static final int line1 = 2131296547;
    public static final int line3 = 2131296548;
    public static final int listMode = 2131296549;
    public static final int list_item = 2131296551;
    public static final int message = 2131296599;
    public static final int multiply = 2131296678;
    public static final int none = 2131296685;
    public static final int normal = 2131296686;
    public static final int notification_background = 2131296687;
    public static final int notification_main_column = 2131296688;
    public static final int notification_main_column_container = 2131296689;
    public static final int off = 2131296691;
    public static final int on = 2131296692;
    public static final int parentPanel = 2131296696;
    public static final int progress_circular = 2131296725;
    public static final int progress_horizontal = 2131296726;
    public static final int radio = 2131296728;
    public static final int right_icon = 2131296736;
    public static final int right_side = 2131296737;
    public static final int screen = 2131296744;
    public static final int scrollIndicatorDown = 2131296746;
    public static final int scrollIndicatorUp = 2131296747;
    public static final int scrollView = 2131296748;
    public static final int search_badge = 2131296750;
    public static final int search_bar = 2131296751;
    public static final int search_button = 2131296752;
    public static final int search_close_btn = 2131296753;
    public static final int search_edit_frame = 2131296754;
    public static final int search_go_btn = 2131296755;
    public static final int search_mag_icon = 2131296756;
    public static final int search_plate = 2131296757;
    public static final int search_src_text = 2131296759;
    public static final int search_voice_btn = 2131296760;
    public static final int select_dialog_listview = 2131296769;
    public static final int shortcut = 2131296786;
    public static final int spacer = 2131296819;
    public static final int split_action_bar = 2131296823;
    public static final int src_atop = 2131296825;
    public static final int src_in = 2131296826;
    public static final int src_over = 2131296827;
    public static final int submenuarrow = 2131296838;
    public static final int submit_area = 2131296839;
    public static final int tabMode = 2131296842;
    public static final int tag_accessibility_actions = 2131296845;
    public static final int tag_accessibility_clickable_spans = 2131296846;
    public static final int tag_accessibility_heading = 2131296847;
    public static final int tag_accessibility_pane_title = 2131296848;
    public static final int tag_screen_reader_focusable = 2131296850;
    public static final int tag_transition_group = 2131296851;
    public static final int tag_unhandled_key_event_manager = 2131296852;
    public static final int tag_unhandled_key_listeners = 2131296853;
    public static final int text = 2131296856;
    public static final int text2 = 2131296858;
    public static final int textSpacerNoButtons = 2131296869;
    public static final int textSpacerNoTitle = 2131296870;
    public static final int time = 2131296881;
    public static final int title = 2131296887;
    public static final int titleDividerNoCustom = 2131296888;
    public static final int title_template = 2131296889;
    public static final int topPanel = 2131296898;
    public static final int unchecked = 2131296906;
    public static final int uniform = 2131296907;
    public static final int up = 2131296909;
    public static final int wrap_content = 2131296924;



}
