/*
 * Empty interface with no methods, so it puts no requirements on implementers.
 */
package com.fenrenix.app.androidservice.interfaces.environment;

public interface ManualAcessConfigProvider
{
}
