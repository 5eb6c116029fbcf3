/*
 * Builds a two-line task description: a "from" line with the source's absolute path and a "to"
 * line with the destination's, both labelled through SharedSentences.
 */
package com.fenrenix.wfm.tasks.copy;

import com.fenrenix.wfm.tasks.Description;
import com.fenrenix.wfm.tasks.DescriptionLine;
import com.fenrenix.wfm.utils.SharedSentences;

import java.io.File;

public class CopyDescription extends Description {

    public CopyDescription(File src, File dest) {
        description.add(new DescriptionLine(SharedSentences.read("description_from"), src.getAbsolutePath()));
        description.add(new DescriptionLine(SharedSentences.read("description_to"), dest.getAbsolutePath()));
    }
}
