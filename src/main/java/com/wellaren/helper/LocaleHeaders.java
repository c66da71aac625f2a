package com.wellaren.helper;

import android.content.Context;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleHeaders {

    private LocaleHeaders() {
    }

    /**
     * The device's locales as an Accept-Language value, most preferred first, each after the
     * first with a q-value 0.1 lower than the one before (never under 0.1).
     */
    public static String getAcceptLanguage(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        StringBuilder header = new StringBuilder();
        for (int i = 0; i < locales.size(); i++) {
            if (i > 0) {
                header.append(',').append(String.format(Locale.ROOT, "%s;q=%.1f", locales.get(i).toLanguageTag(), Math.max(0.1, 1 - i / 10.0)));
            } else {
                header.append(locales.get(i).toLanguageTag());
            }
        }
        return header.toString();
    }
}
