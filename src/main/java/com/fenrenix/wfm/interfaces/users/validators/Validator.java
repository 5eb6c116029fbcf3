package com.fenrenix.wfm.interfaces.users.validators;

//This is the most abstract interface. All validators have it in common
public interface Validator {
}
