package com.melrarex.care;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int text_width=0x7f040000;
        public static final int five=0x7f040001;
    }
    public static final class drawable {
        public static final int gradient_background=0x7f020000;
        public static final int ic_menu_search_30=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int logo=0x7f020003;
        public static final int logo_small=0x7f020004;
    }
    public static final class id {
        public static final int banner=0x7f080007;
        public static final int centerAddress=0x7f080002;
        public static final int centerListView=0x7f080011;
        public static final int centerName=0x7f080001;
        public static final int change_country=0x7f080014;
        public static final int cityHeading=0x7f08000d;
        public static final int cityLayout=0x7f08000c;
        public static final int citySelector=0x7f08000e;
        public static final int container=0x7f080000;
        public static final int controls=0x7f080008;
        public static final int findCenterButton=0x7f08000f;
        public static final int header=0x7f080010;
        public static final int innerLayout=0x7f080004;
        public static final int logo=0x7f080005;
        public static final int outerLayout=0x7f080003;
        public static final int phoneNumbers=0x7f080006;
        public static final int progressBar=0x7f080013;
        public static final int progressLayout=0x7f080012;
        public static final int stateHeading=0x7f08000a;
        public static final int stateLayout=0x7f080009;
        public static final int stateSelector=0x7f08000b;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int center_row=0x7f030001;
        public static final int detailed_view=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int change_country=0x7f050001;
        public static final int cityHeading=0x7f050004;
        public static final int cityPrompt=0x7f050005;
        public static final int headerText=0x7f050007;
        public static final int headingText=0x7f050006;
        public static final int nationalNumber=0x7f050008;
        public static final int selectCountry=0x7f050009;
        public static final int stateHeading=0x7f050002;
        public static final int statePrompt=0x7f050003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
