/*
 * Reports whether external storage can be read or written, where external and internal storage
 * are, isSAF for a file, and the locale.
 */
package com.fenrenix.wfm.interfaces.environment;

import com.fenrenix.wfm.utils.LocaleReader;

import java.io.File;
import java.util.Locale;

public interface EnvironmentInformer extends LocaleReader {
    public boolean isExtStorageReadable();
    public boolean isExtStorageWritable();
    public boolean isSAF(File f);
    public File getExternalStorageDir();
    public File getInternalStorageDir();

    @Override
    public Locale getLocale();
}
