package com.fenrenix.wfm.tasks.interfaces;

/**
 * Marker interface for classes whose work can be cancelled.
 * */
public interface Cancelable {
}
