package com.peltedex;

public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int gem_emerald = 2130968577;
        public static int gem_diamond = 2130968576;
        public static int gem_tri = 2130968581;
        public static int gem_heart = 2130968579;
        public static int gem_gold_nugget = 2130968578;
        public static int gem_tear_drop = 2130968580;
        public static int special_star = 2130968606;
        public static int special_bolt = 2130968603;
        public static int special_orb = 2130968604;
        public static int logo_app_icon = 2130968588;
        public static int logo_wordmark = 2130968589;
        public static int special_rune = 2130968605;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }

    public static final class raw {
        private raw() {
        }

        // Impact SFX
        public static int impact_gem_combo = 2131230723;
        public static int impact_gem_light = 2131230726;
        public static int impact_gem_clear = 2131230720;
        public static int impact_gem_combo_2 = 2131230724;
        public static int impact_gem_combo_3 = 2131230725;
        public static int impact_gem_light_2 = 2131230727;
        public static int impact_gem_light_3 = 2131230728;
        public static int impact_gem_clear_2 = 2131230721;
        public static int impact_gem_clear_3 = 2131230722;
        public static int impact_mining = 2131230733;
        public static int impact_mining_2 = 2131230734;
        public static int impact_mining_3 = 2131230735;
        public static int impact_level_complete = 2131230729;
        public static int impact_level_failed = 2131230731;
        public static int impact_level_complete_2 = 2131230730;
        public static int impact_level_failed_2 = 2131230732;
        public static int impact_swap_valid = 2131230741;
        public static int impact_swap_invalid = 2131230738;
        public static int impact_swap_valid_2 = 2131230742;
        public static int impact_swap_invalid_2 = 2131230739;
        public static int impact_swap_invalid_3 = 2131230740;

        // UI SFX
        public static int ui_click = 2131230789;
        public static int ui_switch = 2131230802;
        public static int ui_confirm = 2131230792;
        public static int ui_cancel = 2131230787;
        public static int ui_scan = 2131230799;
        public static int ui_warning = 2131230804;
        public static int ui_pause = 2131230795;
        public static int ui_release = 2131230797;
        public static int ui_gem_tap = 2131230794;
        public static int ui_success = 2131230801;
        public static int ui_click_2 = 2131230790;
        public static int ui_click_3 = 2131230791;
        public static int ui_switch_2 = 2131230803;
        public static int ui_confirm_2 = 2131230793;
        public static int ui_cancel_2 = 2131230788;
        public static int ui_pause_2 = 2131230796;
        public static int ui_release_2 = 2131230798;
        public static int ui_scan_2 = 2131230800;

        // Shuffle SFX
        public static int impact_shuffle = 2131230736;
        public static int impact_shuffle_2 = 2131230737;

        // Theme music
        public static int theme_uzi_01_luv_scars_ko_1600 = 2131230779;
        public static int theme_uzi_02_xo_tour_life = 2131230781;
        public static int theme_uzi_03_boring_shit = 2131230783;
        public static int theme_uzi_04_ysl = 2131230785;
        public static int theme_uzi_01_luv_scars_ko_1600_ogg = 2131230780;
        public static int theme_uzi_02_xo_tour_life_ogg = 2131230782;
        public static int theme_uzi_03_boring_shit_ogg = 2131230784;
        public static int theme_uzi_04_ysl_ogg = 2131230786;
        public static int theme_shakedata = 2131230774;
        public static int theme_brinks = 2131230746;
        public static int theme_backbreaker = 2131230744;
        public static int theme_endurance = 2131230769;
        public static int theme_hook_run_it_up = 2131230770;
        public static int theme_lucki_on_the_low = 2131230771;
        public static int theme_mafia = 2131230772;
        public static int theme_paris = 2131230773;
        public static int theme_supoha_freestyle = 2131230775;
        public static int theme_teenage_fever = 2131230776;
        public static int theme_teenage_fever_alt = 2131230777;
        public static int theme_trapsoul = 2131230778;
        public static int theme_contract = 2131230747;
        public static int theme_born_for_this = 2131230745;

        // d2 album
        public static int theme_d2_01_the_best_in_the_business = 2131230748;
        public static int theme_d2_02_get_em = 2131230749;
        public static int theme_d2_03_they_still_like_me = 2131230750;
        public static int theme_d2_04_im_the_best_rapper_alive = 2131230751;
        public static int theme_d2_05_cannon_amg_remix = 2131230752;
        public static int theme_d2_07_sportscenter = 2131230753;
        public static int theme_d2_09_spitter = 2131230754;
        public static int theme_d2_10_south_muzik = 2131230755;
        public static int theme_d2_12_dedication_2 = 2131230756;
        public static int theme_d2_14_poppin_them_bottles = 2131230757;
        public static int theme_d2_15_what_u_kno = 2131230758;
        public static int theme_d2_16_where_da_cash_at = 2131230759;
        public static int theme_d2_17_ridin_wit_the_ak = 2131230760;
        public static int theme_d2_18_weezy_on_the_streetz_of_no = 2131230761;
        public static int theme_d2_19_walk_it_off = 2131230762;
        public static int theme_d2_20_hustlin = 2131230763;
        public static int theme_d2_21_gettin_some_head = 2131230764;
        public static int theme_d2_22_a_dedication_after_disaster = 2131230765;
        public static int theme_d2_23_no_other = 2131230766;
        public static int theme_d2_24_outta_here = 2131230767;
        public static int theme_d2_25_georgia_bush = 2131230768;

        // 808 Trap
        public static int theme_808_trap_super_bass = 2131230743;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_GemCrusher = 2131361801;
    }
}
