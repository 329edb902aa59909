package app.redpacket;

import android.graphics.drawable.GradientDrawable;

/**
 * Immutable colours and display symbol for one currency. Colour values are ARGB ints with full
 * alpha. forCurrencyCode returns shared constants, so two lookups for the same code give the same
 * instance.
 */
public final class CurrencyTheme {
    public final int bgStart;
    public final int bgEnd;
    public final int fgStart;
    public final int fgEnd;
    public final int accentColor;
    public final int accentDarkColor;
    public final String symbol;

    /**
     * The accent pair below is shared with the USDT and HKD themes.
     */
    private static final CurrencyTheme CNY = new CurrencyTheme(
        0xFFE64740,   // bgStart
        0xFFD13328,   // bgEnd
        0xFFB8857A,   // fgStart
        0xFF9E6B60,   // fgEnd
        0xFFFFD700,   // accentColor
        0xFFB8A070,   // accentDarkColor
        "\uffe5"
    );

    private static final CurrencyTheme USDT = new CurrencyTheme(
        0xFFE8A838,   // bgStart
        0xFFD49420,   // bgEnd
        0xFFA89070,   // fgStart
        0xFF8E7858,   // fgEnd
        0xFFFFD700,   // accentColor
        0xFFB8A070,   // accentDarkColor
        "\u20AE"
    );

    private static final CurrencyTheme TET = new CurrencyTheme(
        0xFF26A69A,   // bgStart
        0xFF00897B,   // bgEnd
        0xFF7A9E9A,   // fgStart
        0xFF5E827E,   // fgEnd
        0xFFE0F7FA,   // accentColor
        0xFFB0C8CC,   // accentDarkColor
        "T"
    );

    private static final CurrencyTheme USD = new CurrencyTheme(
        0xFF2E7D32,   // bgStart
        0xFF1B5E20,   // bgEnd
        0xFF6B8A6E,   // fgStart
        0xFF4E6B51,   // fgEnd
        0xFFC8E6C9,   // accentColor
        0xFFA0B8A0,   // accentDarkColor
        "$"
    );

    private static final CurrencyTheme HKD = new CurrencyTheme(
        0xFFC62828,   // bgStart
        0xFFB71C1C,   // bgEnd
        0xFFA67A7A,   // fgStart
        0xFF8E6060,   // fgEnd
        0xFFFFD700,   // accentColor
        0xFFB8A070,   // accentDarkColor
        "HK$"
    );

    private static final CurrencyTheme EUR = new CurrencyTheme(
        0xFF5C6BC0,   // bgStart
        0xFF3949AB,   // bgEnd
        0xFF7A7A9E,   // fgStart
        0xFF5E5E82,   // fgEnd
        0xFFE8E0FF,   // accentColor
        0xFFB0A8C0,   // accentDarkColor
        "\u20AC"
    );

    /**
     * Used for null, blank and unrecognised codes. It is the same instance as USDT, so callers
     * cannot tell a fallback from a real USDT match.
     */
    private static final CurrencyTheme DEFAULT = USDT;

    /**
     * Diagonal gradient from {@link #fgStart} to {@link #fgEnd} with the given corner radius.
     */
    public static GradientDrawable createPrimaryGradient(CurrencyTheme theme, float cornerRadius) {
        // Each call builds a new drawable, so a caller may change its bounds or state without
        // affecting drawables made for other views.
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] { theme.fgStart, theme.fgEnd }
        );
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Diagonal gradient from {@link #bgStart} to {@link #bgEnd} with the given corner radius.
     */
    public static GradientDrawable createSecondaryGradient(CurrencyTheme theme, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] { theme.bgStart, theme.bgEnd }
        );
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * No validation is done, and symbol is stored as given.
     */
    public CurrencyTheme(int bgStart, int bgEnd, int fgStart, int fgEnd, int accentColor, int accentDarkColor, String symbol) {
        this.bgStart = bgStart;
        this.bgEnd = bgEnd;
        this.fgStart = fgStart;
        this.fgEnd = fgEnd;
        this.accentColor = accentColor;
        this.accentDarkColor = accentDarkColor;
        this.symbol = symbol;
    }

    /** Returns the theme for a currency code; null, blank or unknown codes get the USDT theme. */
    public static CurrencyTheme forCurrencyCode(String code) {
        if (code == null) {
            return DEFAULT;
        }
        // Trimming and upper-casing lets " usd " and "Usd" match the upper-case labels below. The
        // non-Latin aliases have no case, so they pass through unchanged.
        String normalized = code.trim().toUpperCase();
        // A code made only of whitespace becomes empty after trimming and gets the default here
        // instead of reaching the switch.
        if (normalized.isEmpty()) {
            return DEFAULT;
        }

        // Several aliases map to one shared theme. Any label added here must be upper-case and
        // trimmed, or it can never match.
        switch (normalized) {
            case "TET":
                return TET;
            case "USDT":
                return USDT;
            case "USD":
                return USD;
            case "HKD":
            case "港币":
                return HKD;
            case "CNY":
            case "RMB":
            case "人民币":
                return CNY;
            case "EUR":
                return EUR;
            default:
                return DEFAULT;
        }
    }
}
