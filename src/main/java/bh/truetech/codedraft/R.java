package bh.truetech.codedraft;

public final class R {
    public static final class id {
        public static int rootLayout = 2131230875;
        public static int topAppBar = 2131230933;
        public static int headerNormalContainer = 2131230840;
        public static int headerSearchContainer = 2131230841;
        public static int btnSearch = 2131230800;
        public static int btnSort = 2131230801;
        public static int btnViewMode = 2131230802;
        public static int btnMore = 2131230793;
        public static int etSearch = 2131230832;
        public static int btnClearSearch = 2131230788;
        public static int btnCloseSearch = 2131230789;
        public static int categoryBar = 2131230805;
        public static int categoryScrollView = 2131230807;
        public static int categoryChipsContainer = 2131230806;
        public static int btnManageCategories = 2131230792;
        public static int listPrograms = 2131230855;
        public static int tableHeader = 2131230906;
        public static int tableHeaderDivider = 2131230907;
        public static int colProgram = 2131230815;
        public static int colCodes = 2131230814;
        public static int fabAdd = 2131230836;
        public static int emptyStateContainer = 2131230827;
        public static int tvEmptyTitle = 2131230941;
        public static int tvEmptySubtitle = 2131230940;
        public static int rowRootCard = 2131230876;
        public static int tvProgramName = 2131230945;
        public static int tvCategoryTag = 2131230936;
        public static int tvSummary = 2131230946;
        public static int btnPinProgram = 2131230796;
        public static int codesListContainer = 2131230813;
        public static int pillRoot = 2131230869;
        public static int tvUsageBadge = 2131230947;
        public static int tvCodeBadge = 2131230937;
        public static int tvCodeValue = 2131230938;
        public static int ivCopyIcon = 2131230851;
        public static int tvCopyHint = 2131230939;
        public static int tvCategoryChip = 2131230935;
        public static int etProgramName = 2131230831;
        public static int spinnerCategory = 2131230898;
        public static int btnInlineAddCategory = 2131230791;
        public static int cbPinnedProgram = 2131230808;
        public static int versionsContainer = 2131230952;
        public static int btnAddVersion = 2131230787;
        public static int etVersionName = 2131230833;
        public static int btnRemoveVersion = 2131230798;
        public static int btnAddCodeToVersion = 2131230786;
        public static int etCodeValue = 2131230829;
        public static int btnRemoveCode = 2131230797;
        public static int categoriesManageContainer = 2131230804;
        public static int etNewCategoryName = 2131230830;
        public static int btnAddCategory = 2131230785;
        public static int tvManageCategoryName = 2131230943;
        public static int tvManageCategoryCount = 2131230942;
        public static int btnRenameCategory = 2131230799;
        public static int btnMoveCategoryUp = 2131230795;
        public static int btnMoveCategoryDown = 2131230794;
        public static int btnDeleteCategory = 2131230790;
        public static int tileRootCard = 2131230927;
        public static int tileLeft = 2131230925;
        public static int tileRight = 2131230926;
        public static int tvMetaCompact = 2131230944;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_program_row = 2131427370;
        public static int item_code_pill = 2131427364;
        public static int item_edit_version = 2131427366;
        public static int item_edit_code = 2131427365;
        public static int dialog_edit_program = 2131427358;
        public static int dialog_manage_categories = 2131427359;
        public static int item_manage_category = 2131427368;
        public static int item_category_chip = 2131427362;
        public static int item_program_tile = 2131427371;
        public static int item_grid_pair_row = 2131427367;
        public static int item_code_chip_compact = 2131427363;
        public static int item_program_compact = 2131427369;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131492893;
        public static int add_program_button = 2131492891;
        public static int summary_counts = 2131492984;
        public static int category_programs_count = 2131492914;
        public static int tap_to_copy_hint = 2131492985;
        public static int empty_title = 2131492942;
        public static int empty_subtitle = 2131492941;
        public static int dialog_add_title = 2131492937;
        public static int dialog_edit_title = 2131492938;
        public static int label_program_name = 2131492958;
        public static int label_category = 2131492956;
        public static int hint_category_name = 2131492946;
        public static int hint_new_category = 2131492948;
        public static int checkbox_pin_label = 2131492928;
        public static int hint_program_name = 2131492949;
        public static int label_versions_section = 2131492959;
        public static int hint_version_name = 2131492950;
        public static int hint_code_value = 2131492947;
        public static int error_program_name_required = 2131492945;
        public static int error_category_name_required = 2131492943;
        public static int btn_new_category_inline = 2131492902;
        public static int error_code_required = 2131492944;
        public static int btn_add_code_to_version = 2131492897;
        public static int btn_add_version = 2131492898;
        public static int btn_save = 2131492903;
        public static int btn_cancel = 2131492899;
        public static int btn_delete = 2131492901;
        public static int manage_categories_title = 2131492960;
        public static int btn_add_category = 2131492896;
        public static int rename_category_title = 2131492973;
        public static int delete_category_title = 2131492933;
        public static int delete_category_message = 2131492932;
        public static int delete_category_empty_message = 2131492931;
        public static int btn_close = 2131492900;
        public static int category_all = 2131492911;
        public static int category_cannot_delete_last = 2131492912;
        public static int delete_confirm_title = 2131492935;
        public static int delete_confirm_message = 2131492934;
        public static int delete_confirm_yes = 2131492936;
        public static int toast_copied = 2131492987;
        public static int toast_all_copied = 2131492986;
        public static int toast_json_copied = 2131492988;
        public static int toast_nothing_to_copy = 2131492989;
        public static int label_copied = 2131492957;
        public static int import_error = 2131492954;
        public static int search_hint = 2131492977;
        public static int menu_restore_starter = 2131492966;
        public static int menu_copy_all = 2131492961;
        public static int menu_import_json = 2131492963;
        public static int menu_export_json = 2131492962;
        public static int menu_manage_categories = 2131492964;
        public static int restore_starter_confirm_title = 2131492975;
        public static int restore_starter_confirm_message = 2131492974;
        public static int restore_starter_done = 2131492976;
        public static int import_dialog_title = 2131492953;
        public static int import_dialog_hint = 2131492952;
        public static int import_action = 2131492951;
        public static int import_success = 2131492955;
        public static int cd_search = 2131492925;
        public static int cd_close_search = 2131492917;
        public static int cd_clear_search = 2131492916;
        public static int cd_sort = 2131492926;
        public static int cd_view_mode = 2131492927;
        public static int cd_more_options = 2131492921;
        public static int sort_last_used = 2131492980;
        public static int sort_most_used = 2131492982;
        public static int sort_manual = 2131492981;
        public static int view_grid = 2131492996;
        public static int view_standard = 2131492997;
        public static int view_compact_list = 2131492995;
        public static int menu_reset_usage = 2131492965;
        public static int usage_reset_done = 2131492993;
        public static int sort_changed_toast = 2131492979;
        public static int view_changed_toast = 2131492994;
        public static int cd_manage_categories = 2131492920;
        public static int cd_add_program = 2131492915;
        public static int badge_codes_count = 2131492894;
        public static int badge_one_code = 2131492895;
        public static int empty_search_title = 2131492940;
        public static int empty_search_subtitle = 2131492939;
        public static int cd_pin_program = 2131492924;
        public static int pin_program_action = 2131492967;
        public static int unpin_program_action = 2131492990;
        public static int pinned_toast = 2131492968;
        public static int unpinned_toast = 2131492991;
        public static int cd_copy_code = 2131492918;
        public static int cd_edit_program = 2131492919;
        public static int cd_move_up = 2131492923;
        public static int cd_move_down = 2131492922;
        public static int usage_count_badge = 2131492992;
        public static int category_moved_toast = 2131492913;
        public static int program_moved_toast = 2131492972;
        public static int program_move_to_category = 2131492970;
        public static int program_move_up = 2131492971;
        public static int program_move_down = 2131492969;
        public static int col_program_name = 2131492930;
        public static int col_code_downloader = 2131492929;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_app_logo = 2131165284;
        public static int ic_search = 2131165302;
        public static int ic_sort = 2131165303;
        public static int ic_tune = 2131165304;
        public static int ic_more = 2131165299;
        public static int ic_back = 2131165287;
        public static int ic_close = 2131165295;
        public static int bg_fab = 2131165268;
        public static int ic_arrow_up = 2131165286;
        public static int ic_arrow_down = 2131165285;
        public static int bg_row_card = 2131165270;
        public static int bg_row_card_pinned = 2131165271;
        public static int ic_copy = 2131165296;
        public static int ic_pin = 2131165300;
        public static int ic_pin_filled = 2131165301;
        public static int bg_version_editor_card = 2131165273;
        public static int bg_input_field = 2131165269;
        public static int ic_edit = 2131165298;
        public static int ic_delete = 2131165297;
        public static int bg_badge_soft = 2131165263;
        public static int ic_add = 2131165283;
        public static int bg_search_box = 2131165272;
        public static int bg_code_pill = 2131165266;
        public static int bg_code_pill_copied = 2131165267;
        public static int ic_check = 2131165294;
        public static int bg_chip_selected = 2131165264;
        public static int bg_chip_unselected = 2131165265;
        public static int divider_vertical = 2131165282;
        public static int ic_view_grid = 2131165306;
        public static int ic_view_compact = 2131165305;

        private drawable() {
        }
    }

    public static final class color {
        public static int bg_screen = 2131034147;
        public static int bg_surface = 2131034149;
        public static int bg_header_bar = 2131034145;
        public static int bg_search_input = 2131034148;
        public static int card_border = 2131034162;
        public static int bg_table_header = 2131034150;
        public static int bg_pinned_surface = 2131034146;
        public static int text_primary = 2131034221;
        public static int text_muted = 2131034220;
        public static int text_secondary = 2131034222;
        public static int primary = 2131034195;
        public static int primary_dark = 2131034197;
        public static int divider = 2131034172;
        public static int pin_active = 2131034193;
        public static int pin_border = 2131034194;
        public static int copied_bg = 2131034163;
        public static int copied_border = 2131034164;
        public static int copied_text = 2131034165;
        public static int bg_version_box = 2131034151;
        public static int danger = 2131034166;
        public static int danger_soft = 2131034167;
        public static int primary_border = 2131034196;
        public static int primary_soft = 2131034202;
        public static int ripple_soft = 2131034209;
        public static int white = 2131034225;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_CodeDownloaderDraft = 2131558666;

        private style() {
        }
    }

    private R() {
    }
}
