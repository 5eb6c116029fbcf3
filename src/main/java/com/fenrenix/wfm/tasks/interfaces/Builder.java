package com.fenrenix.wfm.tasks.interfaces;

/**
 * Marker interface for builders.
 * */
public interface Builder {}
