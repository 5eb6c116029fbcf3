package com.fenrenix.wfm.utils;

import java.util.Locale;

/**
 * Simple abstraction to expose getting a locale.
 * */
public interface LocaleReader {
    /**
     * Consulted on every lookup by LocaledReader and SharedSentences once it is installed.
     */
    Locale getLocale();
}
