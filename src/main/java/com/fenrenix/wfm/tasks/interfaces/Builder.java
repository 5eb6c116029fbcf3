/*
 * Declares factory methods that each return a Task to copy, move, delete or zip named files in a
 * source directory.
 */
package com.fenrenix.wfm.tasks.interfaces;

import com.fenrenix.wfm.tasks.building.Task;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Builds the tasks.
 * */
public interface Builder {
    Task buildCopyTask(ArrayList<String> fileNames, File destDir, File srcDir);
    Task buildMoveTask(ArrayList<String> fileNames, File destDir, File srcDir);
    Task buildDeleteTask(ArrayList<String> fileNames, File srcDir);
    /**
     * Zip output goes to a caller-supplied stream rather than to a destination directory.
     */
    Task buildZipTask(ArrayList<String> fileNames, File srcDir, OutputStream resultOutput);
}
