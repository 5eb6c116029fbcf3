package com.fenrenix.wfm.utils;

import java.util.Formatter;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Returns the sentence value of a supplied sentence key.
 * Sentence keys have locale properties files which store
 * the sentence values in the locale language on the device.
 * */
public class LocaledReader {

    private static LocaleReader localeReader;
    /**
     * Used whenever no LocaleReader has been set.
     */
    private static Locale defaultLocale = new Locale("");

    /**
     * Returns a sentence with arguments filled in
     * @param baseName basename of the properties file where the sentence key is stored
     * @param sentenceKey key that identifies the sentence in the properties file 
     * @param args      format arguments for the sentence
     * */
    public static String readLocaleString(String baseName, String sentenceKey, String... args){

        Locale locale = localeReader != null ? localeReader.getLocale() : defaultLocale;

        ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);

        Formatter formatter = new Formatter(new StringBuilder());

        return formatter.format(bundle.getString(sentenceKey), args).toString();
    }

    /**
     * This field is static, so the reader affects every later call in the process.
     */
    public static void setLocaleReader(LocaleReader localeReader) {
        LocaledReader.localeReader = localeReader;
    }
}
