package com.fenrenix.wfm.tasks.conflicts;

import com.fenrenix.wfm.response.ConflictDialog;
import com.fenrenix.wfm.tasks.interfaces.Resolvable;
import com.fenrenix.wfm.utils.SharedSentences;

import java.io.File;

/**
 * A problem met by a task on a file. The task waits until the client answers with an Action.
 */
public abstract class Conflict implements Resolvable {

    private String type;
    private File file;

    /**
     * @param type conflict type sent to the client; the dialog texts are read from
     *             the SharedSentences keys conflict_[type]_title and conflict_[type]_text
     */
    protected Conflict(String type, File file) {
        this.type = type;
        this.file = file;
    }

    @Override
    public Result resolve(Action action, String input) {
        // Each action goes on as the result of the same name
        return Result.valueOf(action.name());
    }

    private ConflictDialog makeDialog() {
        return new ConflictDialog(SharedSentences.read("conflict_" + type + "_title"),
                SharedSentences.read("conflict_" + type + "_text", file.getAbsolutePath()),
                Action.values());
    }

    /**
     * Answers a client may send back
     */
    public enum Action {
        RETRY,
        SKIP,
        SKIP_ALL,
        CANCEL
    }

    /**
     * What the task does next
     */
    public enum Result {
        CONTINUE,
        RETRY,
        SKIP,
        SKIP_ALL,
        CANCEL
    }

    public static class ConflictInfo {
        private String conflictType;
        private ConflictDialog dialog;

        public ConflictInfo(Conflict conflict) {
            // The conflict may have been resolved meanwhile
            if (conflict != null) {
                conflictType = conflict.type;
                dialog = conflict.makeDialog();
            }
        }

        public String getConflictType() {
            return conflictType;
        }

        public ConflictDialog getDialog() {
            return dialog;
        }
    }
}
