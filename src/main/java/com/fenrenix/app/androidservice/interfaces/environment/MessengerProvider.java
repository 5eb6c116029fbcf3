/*
 * Lets a component receive the Messenger used to reach the activity.
 */
package com.fenrenix.app.androidservice.interfaces.environment;

import android.os.Messenger;

public interface MessengerProvider
{
    void setMessenger(Messenger messenger);
}
