package com.gc.materialdesign;

public final class R {

	public static final class anim {
		public static final int dialog_main_hide_amination = 2130968593;
		public static final int dialog_main_show_amination = 2130968594;
		public static final int dialog_root_hide_amin = 2130968595;
		public static final int dialog_root_show_amin = 2130968596;
		public static final int progress_indeterminate_animation = 2130968599;
		public static final int snackbar_hide_animation = 2130968600;
		public static final int snackbar_show_animation = 2130968601;
	}

	public static final class attr {
		public static final int animate = 2130772196;
		public static final int check = 2130772191;
		public static final int checkBoxSize = 2130772192;
		public static final int clickAfterRipple = 2130772198;
		public static final int iconDrawable = 2130772194;
		public static final int iconSize = 2130772195;
		public static final int mRippleColor = 2130772183;
		public static final int max = 2130772186;
		public static final int min = 2130772187;
		public static final int progress = 2130772189;
		public static final int ringWidth = 2130772190;
		public static final int rippleBorderRadius = 2130772197;
		public static final int rippleSpeed = 2130772184;
		public static final int showNumberIndicator = 2130772185;
		public static final int thumbSize = 2130772193;
		public static final int value = 2130772188;
	}

	public static final class color {
		public static final int green = 2131558512;
		public static final int thumbColor = 2131558575;
	}

	public static final class drawable {
		public static final int background_button = 2130837596;
		public static final int background_button_float = 2130837597;
		public static final int background_button_rectangle = 2130837598;
		public static final int background_checkbox = 2130837599;
		public static final int background_checkbox_check = 2130837600;
		public static final int background_checkbox_uncheck = 2130837601;
		public static final int background_progress = 2130837602;
		public static final int background_switch_ball_uncheck = 2130837603;
		public static final int background_transparent = 2130837604;
		public static final int dialog_background = 2130837683;
		public static final int float_button1_shadowp = 2130837684;
		public static final int float_button_shadow1 = 2130837685;
		public static final int ic_reloj_max = 2130837697;
		public static final int shadow_down = 2130837876;
		public static final int shadow_right = 2130837877;
		public static final int sprite_check = 2130837888;
	}

	public static final class id {
		public static final int blue = 2131689685;
		public static final int button_accept = 2131689723;
		public static final int button_cancel = 2131689722;
		public static final int buttonflat = 2131689815;
		public static final int contentDialog = 2131689719;
		public static final int contentSelector = 2131689681;
		public static final int dialog_rootView = 2131689718;
		public static final int green = 2131689684;
		public static final int message = 2131689721;
		public static final int message_scrollView = 2131689720;
		public static final int number_indicator_spinner_content = 2131689792;
		public static final int progressBarCircularIndetermininate = 2131689796;
		public static final int red = 2131689683;
		public static final int rootSelector = 2131689680;
		public static final int shape_bacground = 2131689822;
		public static final int snackbar = 2131689814;
		public static final int text = 2131689789;
		public static final int title = 2131689563;
		public static final int viewColor = 2131689682;
	}

	public static final class layout {
		public static final int color_selector = 2130903083;
		public static final int dialog = 2130903100;
		public static final int number_indicator_spinner = 2130903141;
		public static final int progress_dialog = 2130903143;
		public static final int snackbar = 2130903157;
	}

	public static final class string {
		public static final int app_name = 2131230784;
	}

	public static final class styleable {
		public static final int[] CustomAttributes = new int[] { 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188, 2130772189, 2130772190, 2130772191, 2130772192, 2130772193, 2130772194, 2130772195, 2130772196, 2130772197, 2130772198 };
		public static final int CustomAttributes_animate = 13;
		public static final int CustomAttributes_check = 8;
		public static final int CustomAttributes_checkBoxSize = 9;
		public static final int CustomAttributes_clickAfterRipple = 15;
		public static final int CustomAttributes_iconDrawable = 11;
		public static final int CustomAttributes_iconSize = 12;
		public static final int CustomAttributes_mRippleColor = 0;
		public static final int CustomAttributes_max = 3;
		public static final int CustomAttributes_min = 4;
		public static final int CustomAttributes_progress = 6;
		public static final int CustomAttributes_ringWidth = 7;
		public static final int CustomAttributes_rippleBorderRadius = 14;
		public static final int CustomAttributes_rippleSpeed = 1;
		public static final int CustomAttributes_showNumberIndicator = 2;
		public static final int CustomAttributes_thumbSize = 10;
		public static final int CustomAttributes_value = 5;
	}
}
