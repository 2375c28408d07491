package sa.nordelor.app;

/**
 * Android resource IDs.
 */
public final class R {

    private R() {}

    public static final class id {
        public static int appRoot = 2131230781;
        public static int appWeb = 2131230782;
        public static int noorGo = 2131230827;
        public static int noorHost = 2131230828;
        public static int noorMenu = 2131230829;
        public static int noorRoot = 2131230830;
        public static int noorStatus = 2131230831;
        public static int noorWeb = 2131230832;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_noor = 2131427357;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int disc_body = 2131558436;
        public static int disc_no = 2131558437;
        public static int disc_title = 2131558438;
        public static int disc_yes = 2131558439;
        public static int exit_again = 2131558440;
        public static int hand_failed = 2131558441;
        public static int no_mail_app = 2131558442;
        public static int noor_entry_failed = 2131558443;
        public static int noor_entry_retry = 2131558444;
        public static int noor_failed = 2131558445;
        public static int noor_go = 2131558446;
        public static int noor_login_first = 2131558447;
        public static int noor_menu = 2131558448;
        public static int noor_no_app = 2131558449;
        public static int noor_old_webview = 2131558450;
        public static int noor_reading = 2131558451;
        public static int noor_retry = 2131558452;
        public static int noor_signed_out = 2131558453;
        public static int noor_signout = 2131558454;
        public static int noor_started = 2131558455;
        public static int noor_title = 2131558456;
        public static int open_failed = 2131558457;
        public static int perm_manual = 2131558458;
        public static int pick_title = 2131558459;
        public static int print_failed = 2131558460;
        public static int print_job = 2131558461;
        public static int renderer_dead = 2131558462;
        public static int renderer_lowmem = 2131558463;
        public static int renderer_retry = 2131558464;
        public static int saved_later = 2131558465;
        public static int saved_open = 2131558466;
        public static int saved_open_now = 2131558467;

        private string() {}
    }

    public static final class style {
        public static int Theme_Ruqi = 2131624202;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }
}
