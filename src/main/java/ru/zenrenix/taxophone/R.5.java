package ru.zenrenix.taxophone;

public final class R {
  public static final class raw {
    public static int addresses = 2131689472;

    public static int google_map_style = 2131689474;

    public static int sber = 2131689475;

    public static int tm_ca_root_cert = 2131689476;
  }

  public static final class string {
    public static int about_company_activity_mail_informing = 2131755036;

    public static int about_company_activity_mail_informing_comment = 2131755037;

    public static int about_no_update_text = 2131755039;

    public static int about_update_btn_text = 2131755040;

    public static int about_view_limit_mode_msg = 2131755041;

    public static int about_view_version_fmt = 2131755042;

    public static int accelearation_button_applay_msg = 2131755043;

    public static int acceleration_dialog_not_used_msg = 2131755044;

    public static int acceleration_dialog_not_used_positive = 2131755045;

    public static int acceleration_dialog_used_msg = 2131755046;

    public static int acceleration_dialog_used_negative = 2131755047;

    public static int acceleration_dialog_used_positive = 2131755048;

    public static int acceleration_view_tab_title = 2131755049;

    public static int account_delete_active_order_error_msg = 2131755050;

    public static int account_delete_activity_title = 2131755051;

    public static int account_delete_dialog_msg = 2131755052;

    public static int account_delete_hint_msg = 2131755053;

    public static int account_delete_incorrect_phone = 2131755054;

    public static int account_delete_no_permission_error_msg = 2131755055;

    public static int account_delete_success_dialog_msg = 2131755056;

    public static int account_filter_deposits = 2131755057;

    public static int account_filter_losses = 2131755058;

    public static int actions_tab_title = 2131755059;

    public static int activity_about_company_title = 2131755060;

    public static int activity_add_card_error = 2131755061;

    public static int activity_add_card_limit = 2131755062;

    public static int activity_add_card_need_to_fill_warning = 2131755063;

    public static int activity_add_card_success = 2131755064;

    public static int activity_address_history_empty_msg = 2131755065;

    public static int activity_agreement_error = 2131755066;

    public static int activity_auth_title_after = 2131755067;

    public static int activity_auth_title_before = 2131755068;

    public static int activity_auth_title_before_check = 2131755069;

    public static int activity_auth_title_change = 2131755070;

    public static int activity_auth_title_no_sms = 2131755071;

    public static int activity_auth_too_frequent_call_request_error = 2131755072;

    public static int activity_auth_too_frequent_sms_error = 2131755073;

    public static int activity_auth_unauthorized_access_forbidden_msg = 2131755074;

    public static int activity_balance_bonus_max = 2131755075;

    public static int activity_balance_bonus_title = 2131755076;

    public static int activity_balance_cashless_available = 2131755077;

    public static int activity_balance_cashless_min_limit = 2131755078;

    public static int activity_balance_item_client_type_entity = 2131755079;

    public static int activity_balance_item_client_type_individual = 2131755080;

    public static int activity_delete_card_error = 2131755081;

    public static int activity_delete_card_success = 2131755082;

    public static int activity_end_auth_error = 2131755083;

    public static int activity_end_auth_error_101 = 2131755084;

    public static int activity_end_auth_error_102 = 2131755085;

    public static int activity_end_auth_error_103 = 2131755086;

    public static int activity_finish_order_distribution_error = 2131755087;

    public static int activity_finish_order_payment_error = 2131755088;

    public static int activity_finish_order_payment_progress = 2131755089;

    public static int activity_finish_order_payment_success = 2131755090;

    public static int activity_main_find_crew = 2131755091;

    public static int activity_main_order_in_past_warning = 2131755092;

    public static int activity_news_title = 2131755093;

    public static int activity_orders_history_title_detail_view = 2131755094;

    public static int activity_orders_history_title_list_view = 2131755095;

    public static int activity_payment_auth_error = 2131755096;

    public static int activity_permissions_contacts_denied = 2131755097;

    public static int activity_permissions_contacts_never_ask_again = 2131755098;

    public static int activity_permissions_location_denied = 2131755099;

    public static int activity_permissions_location_never_ask_again = 2131755100;

    public static int activity_permissions_notification_denied = 2131755101;

    public static int activity_permissions_notification_never_ask_again = 2131755102;

    public static int activity_permissions_storage_denied = 2131755105;

    public static int activity_permissions_storage_never_ask_again = 2131755106;

    public static int activity_privacy_policy_title = 2131755107;

    public static int activity_referral_link_warning_already_used = 2131755108;

    public static int activity_referral_link_warning_current_order = 2131755109;

    public static int activity_referral_link_warning_need_auth = 2131755110;

    public static int activity_referral_link_warning_need_auth_btn = 2131755111;

    public static int activity_referral_sharing_text_title = 2131755112;

    public static int activity_select_city_title = 2131755113;

    public static int activity_select_lang_title = 2131755114;

    public static int activity_start_auth_error = 2131755115;

    public static int activity_start_client_not_registered_error = 2131755116;

    public static int activity_start_mobile_app_not_allowed = 2131755117;

    public static int activity_taxi_company_no_browser = 2131755118;

    public static int activity_taxi_company_no_email_client = 2131755119;

    public static int activity_taxi_company_no_phone_client = 2131755120;

    public static int activity_taxi_company_select_button = 2131755121;

    public static int add_card_cvv_hint = 2131755122;

    public static int add_card_date_hint = 2131755123;

    public static int add_card_number_hint = 2131755124;

    public static int add_driver_to_black_dialog_message = 2131755125;
  }

  public static final class layout {
    public static int account_item_view = 2131492892;

    public static int activity_account_delete = 2131492893;

    public static int activity_actions_news = 2131492894;

    public static int activity_agreement = 2131492895;

    public static int activity_balance = 2131492896;

    public static int activity_family = 2131492897;

    public static int activity_favorite_new = 2131492898;

    public static int activity_finish_order = 2131492899;

    public static int activity_funds_filling = 2131492900;

    public static int activity_guides = 2131492901;

    public static int activity_main = 2131492902;

    public static int activity_menu = 2131492903;

    public static int activity_orders_history = 2131492904;

    public static int activity_payment_auth = 2131492905;

    public static int activity_select_city = 2131492906;

    public static int activity_select_crew = 2131492907;

    public static int activity_select_vtm = 2131492908;

    public static int activity_sharing = 2131492909;

    public static int activity_special_transport_status = 2131492910;

    public static int activity_tariffs = 2131492911;

    public static int activity_taxi_company = 2131492912;

    public static int activity_user_info = 2131492913;

    public static int add_card_app_type_view = 2131492914;

    public static int add_card_web_type_view = 2131492915;

    public static int balance_list_item_content = 2131492919;

    public static int balance_list_item_divider = 2131492920;

    public static int balance_list_item_header = 2131492921;

    public static int cashless_for_individual_item_view = 2131492933;

    public static int chat_list_item_client = 2131492934;

    public static int chat_list_item_driver = 2131492935;

    public static int chat_list_item_header = 2131492936;

    public static int checkable_employee_item_view = 2131492937;

    public static int custom_chips_item_view = 2131492943;

    public static int custom_chips_view = 2131492944;

    public static int design_navigation_menu_item = 2131492958;

    public static int dialog_acceleration = 2131492978;

    public static int dialog_attr_error = 2131492979;

    public static int dialog_card_agreement = 2131492980;

    public static int dialog_card_auth = 2131492981;

    public static int dialog_invoice_request_layout = 2131492982;

    public static int dialog_order_aborted = 2131492983;

    public static int dialog_order_cost = 2131492984;

    public static int dialog_progress = 2131492985;

    public static int dialog_road_create_event_view = 2131492986;

    public static int dialog_road_eventview = 2131492987;

    public static int dialog_sber_confirmation = 2131492988;

    public static int dialog_sber_new_number = 2131492989;

    public static int dialog_taxophone_base = 2131492990;

    public static int employee_item_view = 2131492991;

    public static int favorite_address_edit_view = 2131492992;

    public static int favorite_address_view = 2131492993;

    public static int feedback_item_divider = 2131492994;

    public static int feedback_item_view = 2131492995;

    public static int fragment_crew_group_detail_info = 2131492996;

    public static int fragment_image_layout = 2131492997;

    public static int fragment_stops_list = 2131492998;

    public static int fragment_web = 2131492999;

    public static int grid_item_image = 2131493000;

    public static int layout_about_view = 2131493002;

    public static int layout_acceleration_attr_number = 2131493003;

    public static int layout_acceleration_button = 2131493004;

    public static int layout_account_delete_view = 2131493005;

    public static int layout_add_card_view = 2131493006;

    public static int layout_address_marker_view = 2131493007;

    public static int layout_address_view = 2131493008;

    public static int layout_agreement_view = 2131493009;

    public static int layout_arrival_address_views = 2131493010;

    public static int layout_attr_arrow = 2131493011;

    public static int layout_attr_hint = 2131493012;

    public static int layout_attr_list_dialog = 2131493013;

    public static int layout_attr_name = 2131493014;

    public static int layout_attr_value = 2131493015;

    public static int layout_attribute_checkbox = 2131493016;

    public static int layout_attribute_list = 2131493017;

    public static int layout_attribute_number = 2131493018;

    public static int layout_attribute_text = 2131493019;

    public static int layout_auction_control_view = 2131493020;

    public static int layout_auction_drivers_view = 2131493021;

    public static int layout_auth_reset_city = 2131493022;

    public static int layout_auth_user_info_load = 2131493023;

    public static int layout_auth_view = 2131493024;

    public static int layout_auth_view_check_code = 2131493025;

    public static int layout_auth_view_check_mail = 2131493026;

    public static int layout_auth_view_input_info = 2131493027;

    public static int layout_auth_view_profile = 2131493028;

    public static int layout_available_crew_fragment = 2131493029;

    public static int layout_available_crew_marker_view = 2131493030;

    public static int layout_available_crews_button = 2131493031;

    public static int layout_award_view = 2131493032;

    public static int layout_balance_detail_pager_fragment = 2131493033;

    public static int layout_balance_detail_view = 2131493034;

    public static int layout_bank_card_icon = 2131493035;

    public static int layout_bonuses_btn = 2131493036;

    public static int layout_bundle_bottom_view = 2131493037;

    public static int layout_bundle_crew_info_view = 2131493038;

    public static int layout_bundle_info_view = 2131493039;

    public static int layout_bundles_history_attrs_view = 2131493040;

    public static int layout_bundles_history_detail_view = 2131493041;

    public static int layout_bundles_history_list_view = 2131493042;

    public static int layout_bundles_history_view = 2131493043;

    public static int layout_bus_marker_view = 2131493044;

    public static int layout_bus_stop_marker_image_view = 2131493045;

    public static int layout_car_info = 2131493046;

    public static int layout_car_info_2 = 2131493047;

    public static int layout_chat_button = 2131493048;

    public static int layout_chat_button_new = 2131493049;

    public static int layout_chat_view = 2131493050;

    public static int layout_client_type_add_acc_view = 2131493051;

    public static int layout_client_type_horizontal_list_view = 2131493052;

    public static int layout_client_type_view = 2131493053;

    public static int layout_combo_crew_info_view = 2131493054;

    public static int layout_compound_edit_text_view = 2131493055;

    public static int layout_compound_numeric_text_view = 2131493056;

    public static int layout_compound_simple_text_view = 2131493057;

    public static int layout_content_container = 2131493058;

    public static int layout_crew_group_detail_info_pager_view = 2131493059;

    public static int layout_crew_info_fragment = 2131493060;

    public static int layout_crew_list_fragment = 2131493061;

    public static int layout_crew_list_placeholder = 2131493062;

    public static int layout_crew_pager_placeholder = 2131493063;

    public static int layout_crew_types_switch = 2131493064;

    public static int layout_current_location_button = 2131493065;

    public static int layout_current_orders_view = 2131493066;

    public static int layout_custom_radio_button_item_view = 2131493067;

    public static int layout_custom_tab = 2131493068;

    public static int layout_cutsom_tab_with_counter = 2131493069;

    public static int layout_date_time_picker_dialog = 2131493070;

    public static int layout_family_payment_fail = 2131493071;

    public static int layout_family_view = 2131493072;

    public static int layout_family_view_invite = 2131493073;

    public static int layout_family_view_invite_result = 2131493074;

    public static int layout_family_view_main = 2131493075;

    public static int layout_favorite2_view = 2131493076;

    public static int layout_favorite_addressees_view = 2131493077;

    public static int layout_favorite_common_view = 2131493078;

    public static int layout_favorite_divider = 2131493079;

    public static int layout_favorite_fields_view = 2131493080;

    public static int layout_favorite_map_view = 2131493081;

    public static int layout_favorite_search_view = 2131493082;

    public static int layout_feedbacks_view = 2131493083;

    public static int layout_finish_order_activity_completion_view = 2131493084;

    public static int layout_finish_order_activity_payment_options_view = 2131493085;

    public static int layout_flight_number_view = 2131493086;

    public static int layout_footer_button = 2131493087;

    public static int layout_funds_filling_view = 2131493088;

    public static int layout_gray_divider = 2131493089;

    public static int layout_guides_view = 2131493090;

    public static int layout_info_marker_view = 2131493091;

    public static int layout_light_gray_divider = 2131493092;

    public static int layout_link_to_other_option_view_view = 2131493093;

    public static int layout_link_to_other_view_view = 2131493094;

    public static int layout_link_to_payment_option_view = 2131493095;

    public static int layout_list_attr_item = 2131493096;

    public static int layout_list_attr_item_bordered = 2131493097;

    public static int layout_main_activity_menu_pager = 2131493098;

    public static int layout_main_activity_menu_payment_options_view = 2131493099;

    public static int layout_main_activity_menu_select_addresses_view = 2131493100;

    public static int layout_main_activity_menu_select_requirements_view = 2131493101;

    public static int layout_main_activity_menu_tabs_and_button_view = 2131493102;

    public static int layout_main_activity_menu_view = 2131493103;

    public static int layout_main_menu_amnt_view = 2131493104;

    public static int layout_map_chat_view = 2131493105;

    public static int layout_map_view_allalin = 2131493106;

    public static int layout_map_view_google = 2131493107;

    public static int layout_map_view_osm = 2131493108;

    public static int layout_map_view_touchable_layer = 2131493109;

    public static int layout_map_view_yandex = 2131493110;

    public static int layout_media_viewer_view = 2131493111;

    public static int layout_menu_bonus_view = 2131493112;

    public static int layout_menu_code_input_view = 2131493113;

    public static int layout_menu_combo_addresses_view = 2131493114;

    public static int layout_menu_entrance = 2131493115;

    public static int layout_menu_full_tabs_and_button_view = 2131493116;

    public static int layout_menu_header = 2131493117;

    public static int layout_menu_pre_screen_view = 2131493118;

    public static int layout_menu_requirement_additional_view = 2131493119;

    public static int layout_menu_select_crew_list_view = 2131493120;

    public static int layout_menu_select_crew_type_list_view = 2131493121;

    public static int layout_menu_select_crew_type_placeholder_item_view = 2131493122;

    public static int layout_menu_select_crew_type_placeholder_view = 2131493123;

    public static int layout_menu_select_crew_type_view_new = 2131493124;

    public static int layout_menu_special_transport_attr_view = 2131493125;

    public static int layout_menu_special_transport_attrs_list_view = 2131493126;

    public static int layout_menu_special_transport_list_view = 2131493127;

    public static int layout_menu_special_transport_request_view = 2131493128;

    public static int layout_menu_special_transport_set_time = 2131493129;

    public static int layout_menu_special_transport_work_types_list_view = 2131493130;

    public static int layout_menu_stops_view = 2131493131;

    public static int layout_menu_taxophone_web_view = 2131493132;

    public static int layout_menu_track_list_view = 2131493133;

    public static int layout_messages_button = 2131493134;

    public static int layout_nav_menu_items_list = 2131493135;

    public static int layout_news_cutsom_tab_with_counter = 2131493136;

    public static int layout_news_list_wrapper = 2131493137;

    public static int layout_news_view = 2131493138;

    public static int layout_order_accelerations_list = 2131493139;

    public static int layout_order_bottom_view_placeholder = 2131493140;

    public static int layout_order_button = 2131493141;

    public static int layout_order_button_placeholder = 2131493142;

    public static int layout_order_cancel_reason_list = 2131493143;

    public static int layout_order_content_view = 2131493144;

    public static int layout_order_detail_view = 2131493145;

    public static int layout_order_history_address_view = 2131493146;

    public static int layout_order_history_detail_single_address = 2131493147;

    public static int layout_order_new_statistics = 2131493148;

    public static int layout_order_state_crew_selected_view_placeholder = 2131493149;

    public static int layout_order_state_divider = 2131493150;

    public static int layout_order_state_double_line_view_placeholder = 2131493151;

    public static int layout_order_state_double_line_view_placeholder2 = 2131493152;

    public static int layout_order_state_single_line_view_placeholder = 2131493153;

    public static int layout_order_state_single_line_view_placeholder2 = 2131493154;

    public static int layout_order_statistics = 2131493155;

    public static int layout_order_status_view = 2131493156;

    public static int layout_orders_button = 2131493157;

    public static int layout_orders_history_fiscal_options_dialog = 2131493158;

    public static int layout_orders_history_main_view = 2131493159;

    public static int layout_orders_history_options_dialog = 2131493160;

    public static int layout_orders_history_transporter_info_view = 2131493161;

    public static int layout_payment_options_list_view = 2131493162;

    public static int layout_phone_to_dial_view = 2131493163;

    public static int layout_pin_marker_view = 2131493164;

    public static int layout_pin_view = 2131493165;

    public static int layout_pin_view_time = 2131493166;

    public static int layout_privacy_policy_view = 2131493167;

    public static int layout_profile_header = 2131493168;

    public static int layout_referral_edit_text = 2131493169;

    public static int layout_requirements_list = 2131493170;

    public static int layout_requirements_pre_order = 2131493171;

    public static int layout_select_crew_activity_buttons_view = 2131493172;

    public static int layout_select_crew_amnt_view = 2131493173;

    public static int layout_select_crew_dialog = 2131493174;

    public static int layout_select_crew_pager_view = 2131493175;

    public static int layout_select_crew_swipe_pager_view = 2131493176;

    public static int layout_select_lang_view = 2131493177;

    public static int layout_selected_crew_info_view = 2131493178;

    public static int layout_selected_crew_info_view_placeholder = 2131493179;

    public static int layout_settings_view = 2131493180;

    public static int layout_sharing_view = 2131493181;

    public static int layout_sp_transport_bottom_view_placeholder = 2131493182;

    public static int layout_special_transport_bottom_view = 2131493183;

    public static int layout_special_transport_crew_info_placeholder_view = 2131493184;

    public static int layout_special_transport_crew_info_view = 2131493185;

    public static int layout_special_transport_info_view = 2131493186;

    public static int layout_splash = 2131493187;

    public static int layout_standard_top_bar = 2131493188;

    public static int layout_stop_detail_view = 2131493189;

    public static int layout_suggested_bus_stop_marker_image_view = 2131493190;

    public static int layout_tab_view_placeholder = 2131493191;

    public static int layout_tabs_and_button_view_additional_buttons = 2131493192;

    public static int layout_tariffs_view = 2131493193;

    public static int layout_taxi_company_logo = 2131493194;

    public static int layout_taxophone_checkbox = 2131493195;

    public static int layout_taxophone_switch_view = 2131493196;

    public static int layout_top_bar = 2131493197;

    public static int layout_transporter_info_view = 2131493198;

    public static int layout_user_info_view = 2131493199;

    public static int layout_work_in_progress_container = 2131493200;

    public static int layout_work_in_progress_container_titled = 2131493201;

    public static int link_to_profile_part_view = 2131493202;

    public static int list_item_address_history = 2131493203;

    public static int list_item_auction_drivers = 2131493204;

    public static int list_item_bundles = 2131493205;

    public static int list_item_cashless_payment_options = 2131493206;

    public static int list_item_chat_answer = 2131493207;

    public static int list_item_choice = 2131493208;

    public static int list_item_city = 2131493209;

    public static int list_item_crew = 2131493210;

    public static int list_item_crew_type = 2131493211;

    public static int list_item_crew_type_new = 2131493212;

    public static int list_item_history_spec_transport = 2131493213;

    public static int list_item_lang = 2131493214;

    public static int list_item_news_actions = 2131493215;

    public static int list_item_orders = 2131493216;

    public static int list_item_payment_options = 2131493217;

    public static int list_item_pre_screen_recent_address = 2131493218;

    public static int list_item_pre_screen_search_address = 2131493219;

    public static int list_item_promocode = 2131493220;

    public static int list_item_requirements = 2131493221;

    public static int list_item_road_events_types = 2131493222;

    public static int list_item_selected_file = 2131493223;

    public static int list_item_selected_route = 2131493224;

    public static int list_item_spec_transport = 2131493225;

    public static int list_item_stop_detail = 2131493226;

    public static int list_item_stop_first = 2131493227;

    public static int list_item_stop_last = 2131493228;

    public static int list_item_stop_mid = 2131493229;

    public static int list_item_vtm = 2131493230;

    public static int list_item_work_type = 2131493231;

    public static int menu_comment_view = 2131493251;

    public static int order_button_image = 2131493307;

    public static int order_button_image_placeholder = 2131493308;

    public static int orders_history_add_feedback_view = 2131493309;

    public static int orders_history_agreement_view = 2131493310;

    public static int orders_history_attr_view = 2131493311;

    public static int orders_history_cancel_state_view = 2131493312;

    public static int orders_history_chat_view = 2131493313;

    public static int orders_history_comment_view = 2131493314;

    public static int orders_history_detail_view = 2131493315;

    public static int orders_history_detail_view_add_content = 2131493316;

    public static int orders_history_detail_view_controls = 2131493317;

    public static int orders_history_feedback_view = 2131493318;

    public static int orders_history_list_view = 2131493319;

    public static int orders_history_rating_view = 2131493320;

    public static int orders_history_tips_view = 2131493321;

    public static int orders_history_track_view = 2131493322;

    public static int orders_history_transporter_view = 2131493323;

    public static int profile_button_view = 2131493324;

    public static int select_image_layout = 2131493329;

    public static int track_item = 2131493332;

    public static int transporter_partner_offer = 2131493333;
  }
}
