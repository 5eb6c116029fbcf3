/*
 * Measures one or more trees before a task starts by walking each root with a single FileWalker.
 * The walk adds each file's length to bytes and counts one entry per file, plus one per directory
 * after its contents when countDirs is set. The totals live in fields that countFiles resets, and
 * they come back as a FileCounterResult. cancel reaches whatever walk is in progress through the
 * shared walker.
 */
package com.fenrenix.wfm.tasks;

import com.fenrenix.wfm.utils.FileVisitResult;
import com.fenrenix.wfm.utils.FileWalker;
import com.fenrenix.wfm.utils.SimpleFileVisitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the files and bytes of whole trees before a task starts.
 */
public class FileCounter {

    private List<File> files;
    /**
     * One walker for the object's whole life, so cancel can reach a walk started by countFiles.
     */
    private FileWalker walker = new FileWalker();
    private long bytes;
    private int count;

    public FileCounter(List<File> files) {
        this.files = files;
    }

    /**
     * Each name is resolved against dir; an empty names list gives a counter that returns zero
     * bytes and zero entries.
     */
    public FileCounter(ArrayList<String> names, File dir) {
        files = new ArrayList<>();
        for (String name : names) {
            files.add(new File(dir, name));
        }
    }

    /**
     * @param countDirs count each directory as one entry as well, the way the tasks report their progress
     */
    public FileCounterResult countFiles(final boolean countDirs) {
        // Reset so that a second call does not add to the totals of the first.
        bytes = 0;
        count = 0;
        SimpleFileVisitor visitor = new SimpleFileVisitor() {
            @Override
            public FileVisitResult preVisitDirectory(File dir) {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(File file) {
                // Example: a directory with files of 10 and 20 bytes, counted with countDirs true,
                // gives 30 bytes and 3 entries.
                bytes += file.length();
                count++;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(File dir, IOException e) {
                if (countDirs)
                    count++;
                return FileVisitResult.CONTINUE;
            }
        };
        for (File file : files) {
            try {
                // This visitor always returns CONTINUE, so only a TERMINATE from the walker itself
                // skips the remaining roots.
                if (walker.walkTree(file, visitor) == FileVisitResult.TERMINATE)
                    break;
            } catch (IOException e) {
                // A failing root is reported and skipped; the totals gathered so far are kept, and
                // the loop goes on with the next root.
                e.printStackTrace();
            }
        }
        return new FileCounterResult(bytes, count);
    }

    public void cancel() {
        walker.cancel();
    }
}
