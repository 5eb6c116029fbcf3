/*
 * Routes each HTTP request in two stages. SecureServer's serve runs first, and any non-null
 * response it gives is returned unchanged. Only when it returns null does the request reach doGet,
 * doPost, doPut or doDelete, chosen by the HTTP method. Any other method, such as HEAD or OPTIONS,
 * gets null from this class. Subclasses implement all four handlers and never need to repeat the
 * security checks.
 */
package com.fenrenix.wfm.server.servlet;

import com.fenrenix.wfm.interfaces.environment.EnvironmentInformer;
import com.fenrenix.wfm.interfaces.environment.Notifier;
import com.fenrenix.wfm.interfaces.environment.ServerConfigProvider;
import com.fenrenix.wfm.interfaces.resources.ResourceManager;
import com.fenrenix.wfm.interfaces.users.validators.UserAccessValidator;
import com.fenrenix.wfm.interfaces.users.validators.UserAuthValidator;
import com.fenrenix.wfm.server.servlet.security_layer.SecureServer;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;

/**
 * Lets the security layer answer first, then dispatches the request by its HTTP method.
 */
public abstract class Servlet extends SecureServer {

    public Servlet(ServerConfigProvider configProvider, UserAccessValidator accessValidator,
                   UserAuthValidator authValidator, EnvironmentInformer environmentInformer,
                   Notifier notifier, String defaultPath, String internalStorageDir,
                   ResourceManager resourceManager) {
        // Every argument goes to SecureServer unchanged; this class keeps no state of its own.
        super(configProvider, accessValidator, authValidator, environmentInformer,
                notifier, defaultPath, internalStorageDir, resourceManager);
    }

    @Override
    protected Response serve(IHTTPSession session) {
        Response securityResponse = super.serve(session);
        // A non-null answer from the security layer ends handling here, so the method handlers
        // below never see that request.
        if (securityResponse != null) {
            return securityResponse;
        }

        Method method = session.getMethod();
        if (Method.GET.equals(method)) {
            return doGet(session);
        } else if (Method.POST.equals(method)) {
            return doPost(session);
        } else if (Method.PUT.equals(method)) {
            return doPut(session);
        } else if (Method.DELETE.equals(method)) {
            return doDelete(session);
        }
        // Reached for every method other than the four above; no handler is called.
        return null;
    }

    public abstract Response doGet(IHTTPSession session);

    public abstract Response doPost(IHTTPSession session);

    public abstract Response doPut(IHTTPSession session);

    public abstract Response doDelete(IHTTPSession session);
}
