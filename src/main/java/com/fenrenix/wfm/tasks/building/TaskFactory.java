/*
 * Builds the concrete tasks from file names and directories, passing the shared file locker to all
 * four and the notifier to every task except the zip task.
 */
package com.fenrenix.wfm.tasks.building;

import com.fenrenix.wfm.interfaces.tasks.Locker;
import com.fenrenix.wfm.tasks.interfaces.Builder;
import com.fenrenix.wfm.utils.SAFNotifier;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

public class TaskFactory implements Builder{

    private SAFNotifier notifier;
    private Locker<File> fileLocker;

    public TaskFactory(Locker<File> fileLocker, SAFNotifier notifier){
        this.fileLocker = fileLocker;
        this.notifier = notifier;
    }

    @Override
    public Task buildCopyTask(ArrayList<String> fileNames, File destDir, File srcDir) {
        return new CopyTask(fileLocker, fileNames, destDir, srcDir, notifier);
    }

    @Override
    public Task buildMoveTask(ArrayList<String> fileNames, File destDir, File srcDir) {
        // The move constructor takes the source before the destination, unlike the copy one, so
        // the arguments are swapped here.
        return new MoveTask(fileNames, srcDir, destDir, fileLocker, notifier);
    }

    @Override
    public Task buildDeleteTask(ArrayList<String> fileNames, File srcDir) {
        // Names are resolved against srcDir because the delete task takes File objects rather than
        // names.
        ArrayList<File> deletedObjects = new ArrayList<>();
        for(String fileName : fileNames){
            deletedObjects.add(new File(srcDir, fileName));
        }
        return new DeleteTask(fileLocker, deletedObjects, srcDir, notifier);
    }

    @Override
    public Task buildZipTask(ArrayList<String> fileNames, File srcDir, OutputStream resultOutput) {
        return new ZipTask(fileLocker, resultOutput, fileNames, srcDir);
    }
}
