package com.fenrenix.wfm.utils;

import java.util.Formatter;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads and formats a supplied sentence using the ResourceBundles system.
 * */
public class SharedSentences {

    private static LocaleReader localeReader;

    /**
     * Always reads the SharedSentences bundle. The args fill %s placeholders, and a missing key
     * throws MissingResourceException.
     */
    public static String read(String sentenceKey, String... args){

        // Use the object's locale if there is one. Otherwise use default locale.
        Locale locale = localeReader != null ? localeReader.getLocale() : new Locale("");

        ResourceBundle bundle = ResourceBundle.getBundle("com.fenrenix.wfm.SharedSentences", locale);

        Formatter formatter = new Formatter(new StringBuilder());

        return formatter.format(bundle.getString(sentenceKey), args).toString();
    }

    /**
     * This field is static, so it changes the locale for every later read.
     */
    public static void setLocaleReader(LocaleReader localeReader) {
        SharedSentences.localeReader = localeReader;
    }
}
