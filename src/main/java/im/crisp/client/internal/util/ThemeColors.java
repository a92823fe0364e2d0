/*
 * Maps the theme colour name in the cached website settings to one of a fixed set of palettes,
 * each holding a regular tone and three darker shades for colouring views in code. The lookup
 * reads the cache on every call and falls back to DEFAULT, so callers always get a palette. All
 * palettes share one activity style.
 */
package im.crisp.client.internal.util;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.model2.WebsiteSettings;

import java.util.Locale;

/**
 * Colours of the chat screen, taken from the website's theme colour in the cached settings.
 */
public final class ThemeColors {

    private ThemeColors() {}

    /**
     * Every theme colour uses the same activity theme; views are coloured in code from
     * {@link ThemeColor#getThemeColor()}.
     */
    @StyleRes
    public static int getThemeResId() {
        return R.style.CrispTheme_Chat;
    }

    /**
     * One palette per theme colour. The settings name a colour by its constant in lower case,
     * e.g. "blue" or "blue_grey".
     */
    public enum ThemeColor {
        /**
         * Each constant lists its regular colour, then its 600, 700 and 900 shades, in the
         * constructor's order.
         */
        DEFAULT(0xFF1972F5, 0xFF1565DC, 0xFF0B4FB3, 0xFF083A85),
        AMBER(0xFFFFC107, 0xFFFFB300, 0xFFFFA000, 0xFFFF6F00),
        BLACK(0xFF263238, 0xFF1F292E, 0xFF182024, 0xFF0E1316),
        BLUE(0xFF2196F3, 0xFF1E88E5, 0xFF1976D2, 0xFF0D47A1),
        BLUE_GREY(0xFF607D8B, 0xFF546E7A, 0xFF455A64, 0xFF263238),
        BROWN(0xFF795548, 0xFF6D4C41, 0xFF5D4037, 0xFF3E2723),
        CYAN(0xFF00BCD4, 0xFF00ACC1, 0xFF0097A7, 0xFF006064),
        GREEN(0xFF4CAF50, 0xFF43A047, 0xFF388E3C, 0xFF1B5E20),
        GREY(0xFF9E9E9E, 0xFF757575, 0xFF616161, 0xFF212121),
        INDIGO(0xFF3F51B5, 0xFF3949AB, 0xFF303F9F, 0xFF1A237E),
        ORANGE(0xFFFF9800, 0xFFFB8C00, 0xFFF57C00, 0xFFE65100),
        PINK(0xFFE91E63, 0xFFD81B60, 0xFFC2185B, 0xFF880E4F),
        PURPLE(0xFF9C27B0, 0xFF8E24AA, 0xFF7B1FA2, 0xFF4A148C),
        RED(0xFFF44336, 0xFFE53935, 0xFFD32F2F, 0xFFB71C1C),
        TEAL(0xFF009688, 0xFF00897B, 0xFF00796B, 0xFF004D40);

        @ColorInt
        private final int regular;
        @ColorInt
        private final int shade600;
        @ColorInt
        private final int shade700;
        @ColorInt
        private final int shade900;

        ThemeColor(@ColorInt int regular, @ColorInt int shade600, @ColorInt int shade700, @ColorInt int shade900) {
            this.regular = regular;
            this.shade600 = shade600;
            this.shade700 = shade700;
            this.shade900 = shade900;
        }

        /**
         * Read from the cached settings on every call, so a settings update shows on the next
         * bind. No settings, no colour or an unknown name gives DEFAULT.
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            // Nothing is cached in this enum, so the result can change between calls as the stored
            // settings change.
            final WebsiteSettings settings = CacheStore.peekInstance().getSettings();
            if (settings != null && settings.settings.themeColor != null) {
                try {
                    // Locale.ROOT keeps the upper-casing the same on every device; a
                    // locale-specific rule could turn the "i" of "pink" into a letter that matches
                    // no constant.
                    return valueOf(settings.settings.themeColor.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return DEFAULT;
        }

        /**
         * Replaces the alpha channel of a colour. For example, alpha 0.25 gives 0x40.
         */
        @ColorInt
        public static int addAlpha(@ColorInt int color, float alpha) {
            // The fraction is scaled to 0 to 255 and rounded: 1 gives 0xFF and 0.5 gives 128
            // (0x80). The RGB bits of the input are kept as they are.
            return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
        }

        @ColorInt
        public int getRegular() {
            return regular;
        }

        @ColorInt
        public int getShade600() {
            return shade600;
        }

        @ColorInt
        public int getShade700() {
            return shade700;
        }

        @ColorInt
        public int getShade900() {
            return shade900;
        }
    }
}
