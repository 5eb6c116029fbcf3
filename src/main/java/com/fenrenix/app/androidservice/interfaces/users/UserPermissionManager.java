/*
 * Declares no members; UserAccessManager implements it, so it only tags that type.
 */
package com.fenrenix.app.androidservice.interfaces.users;

public interface UserPermissionManager {
}
