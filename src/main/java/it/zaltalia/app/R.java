package it.zaltalia.app;

// File R: tabella degli identificativi delle risorse.
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int sfondo_icona = 2130837510;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_avviso = 2130968576;
        public static int marchio_ops = 2130968583;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_primo_piano = 2131230721;
    }

    public static final class string {
        private string() {}
        public static int nome_app = 2131296328;
    }

    public static final class style {
        private style() {}
        public static int TemaZaltalia = 2131361795;
    }

    public static final class xml {
        private xml() {}
        public static int percorsi_file = 2131492864;
    }
}
