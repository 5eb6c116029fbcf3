package com.fenrenix.wfm.interfaces.resources;

//This interface provides abilities to interact with environment resources
public interface ResourceManager {
}
