package app.locale;

import androidx.core.graphics.ColorUtils;

/**
 * The colour themes of the screens. Each row is one theme: {background, text}.
 */
public final class ColorTable {

    /** Row 0 is the light (default) theme, row 1 the dark one. */
    public static final int[][] colors = {
            {0xFFFFFFFF, 0xFF212121},
            {0xFF121212, 0xFFE0E0E0},
    };

    private ColorTable() {
    }

    /**
     * True when white text contrasts more with the colour than black text does.
     */
    public static boolean isDarkColor(int color) {
        final double luminance = ColorUtils.calculateLuminance(color);
        return 1.05 / (luminance + 0.05) > (luminance + 0.05) / 0.05;
    }
}
