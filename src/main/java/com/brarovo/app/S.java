/*
 * Holds a fixed table of UI labels in three languages and looks them up by language code and key.
 * The static block fills one shared map at class load by calling addTranslation for each key.
 * Afterwards t picks the row for a key and uses idx to turn the language code into a slot in that
 * row, falling back to English.
 */
package com.brarovo.app;

import java.util.HashMap;

// Labels for the native UI in three languages: English (the default),
// Vietnamese (Tiếng Việt) and Spanish (Español). Unknown keys are
// returned unchanged.

public final class S {
    /**
     * Never instantiated; the class only offers static lookups.
     */
    private S() {}

    // [EN, VI, ES] labels by key.
    private static final HashMap<String, String[]> translations = new HashMap<>();

    /**
     * Turns a language code into a slot of each label array: "vi" gives 1 and "es" gives 2. Null,
     * "en" and any other string give 0, so unknown languages get English. Matching is
     * case-sensitive, so "VI" also gives 0. These slots must stay in step with CODES and with the
     * argument order of addTranslation.
     */
    static int idx(String code) {
        switch (code == null ? "en" : code) {
            case "vi": return 1;
            case "es": return 2;
            default:   return 0;
        }
    }

    /**
     * Looks up the key before the language code is examined, so a missing key returns as it is for
     * any code. Example: t("vi", "srv.cancel") finds the row, idx gives 1, and the result is
     * "Hủy"; t("fr", "srv.cancel") gives "Cancel". Every stored row has three entries, so the
     * index from idx is always in range.
     */
    static String t(String code, String key) {
        String[] trio = translations.get(key);
        if (trio == null) return key;
        return trio[idx(code)];
    }

    /**
     * Stores one row in EN, VI, ES order, and a repeated key replaces the earlier row. The map
     * field is declared above the static block, and static initializers run in textual order, so
     * the map already exists when the block calls this method.
     */
    private static void addTranslation(String key, String en, String vi, String es) {
        translations.put(key, new String[]{en, vi, es});
    }

    // Language codes and their native names, in the same order as idx().
    static final String[] CODES  = { "en", "vi", "es" };
    /**
     * Each name is written in its own language, so users can find theirs whatever language is
     * showing.
     */
    static final String[] NAMES  = { "English", "Tiếng Việt", "Español" };

    static {
        // Splash
        addTranslation("splash", "Locally raised. Cut fresh.",
            "Nuôi tại địa phương. Cắt tươi.",
            "Criado localmente. Cortado fresco.");

        // Tab bar
        addTranslation("tab.home",   "🏠\nHome",          "🏠\nTrang chủ",     "🏠\nInicio");
        // Each tab label puts an icon and a word on two lines, split by \n. The order and store
        // tabs use the same icon and differ only in the word.
        addTranslation("tab.order",  "🛒\nOrder",         "🛒\nĐặt hàng",    "🛒\nPedir");
        addTranslation("tab.more",   "☰\nMore",           "☰\nThêm",         "☰\nMás");
        addTranslation("tab.kitchen","🔪\nKitchen",       "🔪\nBếp",         "🔪\nCocina");
        addTranslation("tab.store",  "🛒\nStore",         "🛒\nCửa hàng",   "🛒\nTienda");

        // Language picker
        addTranslation("lang.title", "Language · Ngôn ngữ · Idioma",
            "Language · Ngôn ngữ · Idioma",
            "Language · Ngôn ngữ · Idioma");

        // Mode chooser
        addTranslation("mode.title",   "How will you use the app?",
            "Bạn sẽ dùng ứng dụng thế nào?",
            "¿Cómo usarás la app?");
        // Mode choices start with an icon and two spaces, a pattern the menu labels below also
        // follow.
        addTranslation("mode.customer", "🛒  I'm a customer — shop & order",
            "🛒  Tôi là khách hàng — mua & đặt hàng",
            "🛒  Soy cliente — comprar y pedir");
        addTranslation("mode.staff",    "🔪  I'm staff — kitchen & orders",
            "🔪  Tôi là nhân viên — bếp & đơn hàng",
            "🔪  Soy del personal — cocina y pedidos");
        addTranslation("mode.lang",     "🗣  Language",
            "🗣  Ngôn ngữ",
            "🗣  Idioma");

        // Gear / settings sheet
        addTranslation("m.track",     "📦  Track my order",
            "📦  Theo dõi đơn hàng",
            "📦  Seguir mi pedido");
        addTranslation("m.connect",   "🌐  Connect to the live store",
            "🌐  Kết nối cửa hàng thật",
            "🌐  Conectar a la tienda real");
        addTranslation("m.address",   "⚙️  Store address",
            "⚙️  Địa chỉ cửa hàng",
            "⚙️  Dirección de la tienda");
        addTranslation("m.staffMode", "🔪  Staff / kitchen mode",
            "🔪  Chế độ nhân viên / bếp",
            "🔪  Modo personal / cocina");
        addTranslation("m.reload",    "🔄  Reload",
            "🔄  Tải lại",
            "🔄  Recargar");

        // Staff-menu items
        addTranslation("m.lang",     "🗣  Language · Ngôn ngữ · Idioma",   "🗣  Ngôn ngữ · Language · Idioma",  "🗣  Idioma · Language · Ngôn ngữ");
        addTranslation("m.website",  "🏠  Website (customer view)",        "🏠  Trang web (góc nhìn khách)",     "🏠  Sitio web (vista del cliente)");
        addTranslation("m.orderPage","🛒  Order page (customer view)",     "🛒  Trang đặt hàng (góc nhìn khách)", "🛒  Página de pedidos (vista del cliente)");
        addTranslation("m.customerMode","👤  Switch to customer mode",    "👤  Chuyển sang chế độ khách hàng",  "👤  Cambiar a modo cliente");
        addTranslation("m.staffTitle","Staff menu","Menu nhân viên","Menú del personal");
        addTranslation("m.preview","preview","xem thử","vista previa");

        // Server dialog
        addTranslation("srv.titleStaff", "Connect to your store",
            "Kết nối với cửa hàng",
            "Conectar a tu tienda");
        addTranslation("srv.titleCustomer", "Connect to the live store",
            "Kết nối cửa hàng thật",
            "Conectar a la tienda real");
        // The message is two paragraphs separated by a blank line, and the example address is
        // identical in all three languages.
        addTranslation("srv.msg",
            "Enter the Maple Hen Farm web address.\n\nTesting on the farm PC? Use the address shown in the black Maple Hen window, like http://192.168.1.20:8080",
            "Nhập địa chỉ web của Maple Hen Farm.\n\nĐang thử trên máy tính ở trang trại? Dùng địa chỉ hiện trong cửa sổ đen Maple Hen, ví dụ http://192.168.1.20:8080",
            "Escribe la dirección web de Maple Hen Farm.\n\n¿Probando en la PC de la granja? Usa la dirección que aparece en la ventana negra de Maple Hen, por ejemplo http://192.168.1.20:8080");
        addTranslation("srv.connect",  "Connect",          "Kết nối",     "Conectar");
        addTranslation("srv.cancel",   "Cancel",           "Hủy",         "Cancelar");
        addTranslation("srv.customer", "Customer mode",    "Chế độ khách","Modo cliente");
        addTranslation("srv.preview",  "Use preview",      "Dùng bản xem thử", "Usar vista previa");

        // Offline dialog
        addTranslation("off.title", "Can't reach the store",
            "Không kết nối được cửa hàng",
            "No se puede conectar con la tienda");
        addTranslation("off.msg", "Check your internet connection and try again.",
            "Kiểm tra kết nối internet và thử lại.",
            "Revisa tu conexión a internet e inténtalo de nuevo.");
        addTranslation("off.retry",   "Try again",                       "Thử lại",          "Reintentar");
        addTranslation("off.preview", "Browse the app (preview)",        "Xem ứng dụng (xem thử)", "Ver la app (vista previa)");

        // Further menu items
        addTranslation("m.recipes", "🍗  Recipe Ideas",                  "🍗  Ý tưởng công thức",            "🍗  Ideas de recetas");
        addTranslation("m.coop",    "💬  The Coop community",             "💬  Cộng đồng The Coop",           "💬  Comunidad The Coop");
        addTranslation("m.account", "👤  My account",                    "👤  Tài khoản của tôi",            "👤  Mi cuenta");
        // Rows can be added in any order here, since lookups go by key and not by position.
        addTranslation("m.dash",    "📊  Dashboard",                     "📊  Bảng điều khiển",               "📊  Panel");

        // Offline address label
        addTranslation("off.address", "Store address", "Địa chỉ cửa hàng", "Dirección de la tienda");
    }
}
