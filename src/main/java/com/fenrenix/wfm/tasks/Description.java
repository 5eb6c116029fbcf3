package com.fenrenix.wfm.tasks;

import java.util.ArrayList;

/**
 * This class contain description of the task that can be used in a display to the client.
 */
public class Description {
    /**
     * The getter returns this live list, so callers and subclasses edit it in place.
     */
    protected ArrayList<DescriptionLine> description = new ArrayList<>();

    public Description() {
    }

    public ArrayList<DescriptionLine> getDescription() {
        return description;
    }
}
