/*
 * Holds fixed integer IDs for views and layouts, grouped into two nested holder classes whose
 * static fields callers read directly. Nothing here runs logic beyond two static initializers.
 * Most fields are compile-time constants, so the Java compiler copies their values into any class
 * that references them, and a changed value here reaches those callers only when they are
 * recompiled. The two exceptions, webview and activity_webview, are blank finals set in static
 * blocks, so callers read them from this class at run time, and reading either one triggers
 * initialization of its nested class.
 */
package com.solrovia.playfi.sdk.dropbox;

/**
 * Class containing Dropbox resource IDs.
 */
public final class DropboxResources {

	/**
	 * IDs of Views.
	 */
	public static final class ViewIds {

		/**
		 * Fields are ordered by name, not by value: action0 is 2131755489, while the next entry,
		 * action_bar, is 2131755133. A value therefore cannot be found by its position, and
		 * keeping the alphabetical listing means placing a new entry where its name sorts.
		 */
		public static final int action0 = 2131755489;
		public static final int action_bar = 2131755133;
		public static final int action_bar_activity_content = 2131755008;
		public static final int action_bar_container = 2131755132;
		public static final int action_bar_root = 2131755128;
		public static final int action_bar_spinner = 2131755009;
		public static final int action_bar_subtitle = 2131755102;
		public static final int action_bar_title = 2131755101;
		public static final int action_context_bar = 2131755134;
		public static final int action_divider = 2131755493;
		public static final int action_menu_divider = 2131755010;
		public static final int action_menu_presenter = 2131755011;
		public static final int action_mode_bar = 2131755130;
		public static final int action_mode_bar_stub = 2131755129;
		public static final int action_mode_close_button = 2131755103;
		public static final int activity_chooser_view_content = 2131755104;
		public static final int alertTitle = 2131755116;
		public static final int always = 2131755082;
		public static final int beginning = 2131755078;
		public static final int buttonPanel = 2131755111;
		public static final int cancel_action = 2131755490;
		public static final int checkbox = 2131755125;
		public static final int chronometer = 2131755496;
		public static final int collapseActionView = 2131755083;
		public static final int contentPanel = 2131755117;
		public static final int custom = 2131755123;
		public static final int customPanel = 2131755122;
		public static final int decor_content_parent = 2131755131;
		public static final int default_activity_button = 2131755107;
		public static final int disableHome = 2131755031;
		public static final int edit_query = 2131755135;
		public static final int end = 2131755050;
		public static final int end_padder = 2131755499;
		public static final int expand_activities_button = 2131755105;
		public static final int expanded_menu = 2131755124;
		public static final int home = 2131755015;
		public static final int homeAsUp = 2131755032;
		public static final int icon = 2131755109;
		public static final int ifRoom = 2131755084;
		public static final int image = 2131755106;
		public static final int info = 2131755498;
		public static final int line1 = 2131755494;
		public static final int line3 = 2131755497;
		public static final int linearParentLayout = 2131755159;
		public static final int listMode = 2131755028;
		public static final int list_item = 2131755108;
		public static final int media_actions = 2131755492;
		public static final int middle = 2131755079;
		public static final int multiply = 2131755056;
		public static final int never = 2131755085;
		public static final int none = 2131755033;
		public static final int normal = 2131755029;
		public static final int parentPanel = 2131755113;
		public static final int progress_circular = 2131755019;
		public static final int progress_horizontal = 2131755020;
		public static final int radio = 2131755127;
		public static final int screen = 2131755057;
		public static final int scrollIndicatorDown = 2131755121;
		public static final int scrollIndicatorUp = 2131755118;
		public static final int scrollView = 2131755119;
		public static final int search_badge = 2131755137;
		public static final int search_bar = 2131755136;
		public static final int search_button = 2131755138;
		public static final int search_close_btn = 2131755143;
		public static final int search_edit_frame = 2131755139;
		public static final int search_go_btn = 2131755145;
		public static final int search_mag_icon = 2131755140;
		public static final int search_plate = 2131755141;
		public static final int search_src_text = 2131755142;
		public static final int search_voice_btn = 2131755146;
		public static final int select_dialog_listview = 2131755147;
		public static final int shortcut = 2131755126;
		public static final int showCustom = 2131755034;
		public static final int showHome = 2131755035;
		public static final int showTitle = 2131755036;
		public static final int spacer = 2131755112;
		public static final int split_action_bar = 2131755022;
		public static final int src_atop = 2131755058;
		public static final int src_in = 2131755059;
		public static final int src_over = 2131755060;
		public static final int status_bar_latest_event_content = 2131755491;
		public static final int submit_area = 2131755144;
		public static final int tabMode = 2131755030;
		public static final int text = 2131755230;
		public static final int text2 = 2131755163;
		public static final int textSpacerNoButtons = 2131755120;
		public static final int time = 2131755495;
		public static final int title = 2131755110;
		public static final int title_template = 2131755115;
		public static final int topPanel = 2131755114;
		public static final int up = 2131755026;
		public static final int useLogo = 2131755037;
		/**
		 * Declared without an initializer, so this is a blank final that must be assigned exactly
		 * once in the static block below; the compiler rejects the class if that assignment is
		 * removed or made twice.
		 */
		public static final int webview;
		public static final int withText = 2131755086;
		public static final int wrap_content = 2131755043;

		// Assigned here so the value is not a compile-time constant
		static {
			// Because this is not a constant expression, webview cannot serve as a case label in a
			// switch statement. Code that reads it loads the value from ViewIds at run time
			// instead of holding a copied literal.
			webview = 2131755160;
		}
	}

	/**
	 * IDs of Layouts.
	 */
	public static final class LayoutIds {

		/**
		 * The abc_* entries run in steps of one, from 2130903040 here through 2130903064 for
		 * abc_select_dialog_material. Later groups jump, for example from 2130903306 to
		 * 2130903320, so the sequence has gaps.
		 */
		public static final int abc_action_bar_title_item = 2130903040;
		public static final int abc_action_bar_up_container = 2130903041;
		public static final int abc_action_bar_view_list_nav_layout = 2130903042;
		public static final int abc_action_menu_item_layout = 2130903043;
		public static final int abc_action_menu_layout = 2130903044;
		public static final int abc_action_mode_bar = 2130903045;
		public static final int abc_action_mode_close_item_material = 2130903046;
		public static final int abc_activity_chooser_view = 2130903047;
		public static final int abc_activity_chooser_view_list_item = 2130903048;
		public static final int abc_alert_dialog_button_bar_material = 2130903049;
		public static final int abc_alert_dialog_material = 2130903050;
		public static final int abc_dialog_title_material = 2130903051;
		public static final int abc_expanded_menu_layout = 2130903052;
		public static final int abc_list_menu_item_checkbox = 2130903053;
		public static final int abc_list_menu_item_icon = 2130903054;
		public static final int abc_list_menu_item_layout = 2130903055;
		public static final int abc_list_menu_item_radio = 2130903056;
		public static final int abc_popup_menu_item_layout = 2130903057;
		public static final int abc_screen_content_include = 2130903058;
		public static final int abc_screen_simple = 2130903059;
		public static final int abc_screen_simple_overlay_action_mode = 2130903060;
		public static final int abc_screen_toolbar = 2130903061;
		public static final int abc_search_dropdown_item_icons_2line = 2130903062;
		public static final int abc_search_view = 2130903063;
		public static final int abc_select_dialog_material = 2130903064;
		/**
		 * Left unassigned here, like ViewIds.webview. Its value comes from the static block at the
		 * end of LayoutIds, which runs when LayoutIds is first initialized.
		 */
		public static final int activity_webview;
		/**
		 * The notification_* entries run consecutively from 2130903299 to 2130903306, and the
		 * three select_dialog_* entries run from 2130903320 to 2130903322.
		 */
		public static final int notification_media_action = 2130903299;
		public static final int notification_media_cancel_action = 2130903300;
		public static final int notification_template_big_media = 2130903301;
		public static final int notification_template_big_media_narrow = 2130903302;
		public static final int notification_template_lines = 2130903303;
		public static final int notification_template_media = 2130903304;
		public static final int notification_template_part_chronometer = 2130903305;
		public static final int notification_template_part_time = 2130903306;
		public static final int select_dialog_item_material = 2130903320;
		public static final int select_dialog_multichoice_material = 2130903321;
		public static final int select_dialog_singlechoice_material = 2130903322;
		public static final int support_simple_spinner_dropdown_item = 2130903360;

		// Assigned here so the value is not a compile-time constant
		static {
			// At 2130903067 this value lies numerically between abc_select_dialog_material
			// (2130903064) and notification_media_action (2130903299), which matches its
			// alphabetical place. Switch case labels cannot use it, and callers read it from
			// LayoutIds at run time.
			activity_webview = 2130903067;
		}
	}
}
