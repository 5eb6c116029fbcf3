/*
 * Gates each HTTP request on the configured port before any content is served. Blocked addresses
 * get a forbidden answer, undecided ones trigger an approval request and a loading page, and
 * allowed ones pass through token and storage-permission checks. serve walks these gates in order
 * and returns the first response one produces, or null when none does. Validators, notifier and
 * environment informer make every decision, and readBundle turns bundle keys into localized text
 * for JSON errors and log listeners.
 */
package com.fenrenix.wfm.server.servlet.security_layer;

import com.fenrenix.wfm.API;
import com.fenrenix.wfm.interfaces.environment.EnvironmentInformer;
import com.fenrenix.wfm.interfaces.environment.Notifier;
import com.fenrenix.wfm.interfaces.environment.ServerConfigProvider;
import com.fenrenix.wfm.interfaces.listener.LogListener;
import com.fenrenix.wfm.interfaces.resources.ResourceManager;
import com.fenrenix.wfm.interfaces.users.validators.UserAccessValidator;
import com.fenrenix.wfm.interfaces.users.validators.UserAuthValidator;
import com.fenrenix.wfm.response.security_layer.AccessStatusResponse;
import com.fenrenix.wfm.response.security_layer.UsernameResponse;
import com.fenrenix.wfm.response.security_layer.errors.AccessError;
import com.esotericsoftware.minlog.Log;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class SecureServer extends NanoHTTPD {
    /**
     * Receivers of the localized auth events built by logListeners; added through addLogListener
     * and never removed here.
     */
    private ArrayList<LogListener> logListeners = new ArrayList<>();
    private UserAccessValidator accessValidator;
    private UserAuthValidator authValidator;
    private EnvironmentInformer environmentInformer;
    private Notifier notifier;
    /**
     * Path handed to approved or authenticated clients inside AccessStatusResponse.
     */
    private String defaultPath;
    /**
     * Requests under this directory's absolute path, or referred from a page there, skip the
     * external-storage permission checks in serve.
     */
    private File internalStorageDir;
    private ServerConfigProvider configProvider;
    private Gson gson = new Gson();

    public SecureServer(ServerConfigProvider configProvider, UserAccessValidator accessValidator,
                        UserAuthValidator authValidator, EnvironmentInformer environmentInformer,
                        Notifier notifier, String defaultPath, String internalStorageDir,
                        ResourceManager resourceManager) {
        // NanoHTTPD is bound to the port supplied by the configuration provider.
        super(configProvider.getPort());
        this.accessValidator = accessValidator;
        this.authValidator = authValidator;
        this.environmentInformer = environmentInformer;
        this.notifier = notifier;
        this.defaultPath = defaultPath;
        this.internalStorageDir = new File(internalStorageDir);
        this.configProvider = configProvider;

        // Sets the minlog level to debug, so level-500 messages from log are printed.
        Log.DEBUG();
    }

    public void addLogListener(LogListener logListener) {
        logListeners.add(logListener);
    }

    protected String getDefaultPath() {
        return defaultPath;
    }

    @Override
    protected Response serve(IHTTPSession session) {
        String remoteAddr = session.getRemoteIpAddress();
        String requestUri = session.getUri();

        // Answered before any access check, so a browser's automatic icon fetch is neither logged
        // as prohibited nor triggers an approval request.
        if (requestUri.equals("/favicon.ico"))
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "", "");

        // Blocked address: API calls get a JSON AccessError with 403, while page requests get the
        // forbidden page with status 200.
        if (accessValidator.isAccessProhibited(remoteAddr)) {
            logListeners(700, "com.fenrenix.wfm.server.servlet.security_layer.AuthLogs", "access_prohibited", remoteAddr);
            if (API.isApiCall(requestUri)) {
                String mes = readBundle("com.fenrenix.wfm.server.servlet.security_layer.AuthAPI", "you_dont_have_access");
                String reason = readBundle("com.fenrenix.wfm.server.servlet.security_layer.AuthAPI", "ip_blocked_reason");
                AccessError error = new AccessError(mes, reason);
                return Response.newFixedLengthResponse(Status.FORBIDDEN, "application/json", gson.toJson(error));
            } else {
                InputStream in = getAssetFile("web/forbidden.html");
                return Response.newChunkedResponse(Status.OK, "text/html", in);
            }
        }
        // access status tells an allowed client the default path
        if ("/wfm/api/v1/access_status".equals(requestUri)) {
            // An undecided address gets 403 with an empty JSON object; since this runs before the
            // pending branch, querying it never calls askForConnectionApproval.
            if(!accessValidator.isAccessAllowed(remoteAddr)) {
                return  Response.newFixedLengthResponse(Status.FORBIDDEN, "application/json", "{}");
            }
            AccessStatusResponse response = new AccessStatusResponse(defaultPath);
            return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(response));
        }

        // Strips the eight-character /wfm/web prefix, so /wfm/web/js/langs.js is matched below as
        // /js/langs.js; the full URI is still used to load the asset.
        if (session.getUri().startsWith("/wfm/web")) {
            requestUri = session.getUri().substring(8);
        }

        // These three assets reach any caller that is not blocked, ahead of the pending-approval
        // page.
        if ("/css/loading-animation.css".equals(requestUri) || "/js/jquery.min.js".equals(requestUri) || "/js/langs.js".equals(requestUri)) {
            return getResource(session.getUri());
        }
        // access is in an unknown state, client needs to wait for approval or disapproval
        if (!accessValidator.isAccessAllowed(remoteAddr) && !accessValidator.isAccessProhibited(remoteAddr)) {
            // Called on every request made while the address is undecided, not once per address.
            notifier.askForConnectionApproval(remoteAddr);
            InputStream in = getAssetFile("web/loading.html");
            Response respond = Response.newChunkedResponse(Status.OK, "text/html", in);
            // The lang cookie carries the server environment's language code to the returned page.
            respond.addCookieHeader("lang=" + environmentInformer.getLocale().getLanguage());
            return respond;
        } else {
            // Login assets need no token, so the login page can render before authentication.
            if ("/css/login.bundle.css".equals(requestUri) || "/js/login.bundle.js".equals(requestUri)) {
                return getResource(session.getUri());
            }
            Map<String, String> headers = session.getHeaders();
            // if it is authorization request
            if (isAuthorizationRequest(requestUri)) {
                logListeners(700, "com.fenrenix.wfm.server.servlet.security_layer.AuthLogs", "auth_request", remoteAddr);
                // The auth request carries its token in the authorization header; later checks
                // read it from a cookie of the same name instead.
                String authToken = headers.get("authorization");
                if (!authValidator.isAuthTokenValid(remoteAddr, authToken)) {
                    String mes = readBundle("com.fenrenix.wfm.server.servlet.security_layer.AuthAPI", "auth_failed");
                    String reason = readBundle("com.fenrenix.wfm.server.servlet.security_layer.AuthAPI", "incorrect_password_reason");
                    AccessError errorResponse = new AccessError(mes, reason);
                    // A rejected token yields 406 with a localized JSON AccessError; an accepted
                    // one gets the same default-path body as access_status.
                    return Response.newFixedLengthResponse(Status.NOT_ACCEPTABLE,
                            "application/json", gson.toJson(errorResponse));
                } else {
                    logListeners(700, "com.fenrenix.wfm.server.servlet.security_layer.AuthLogs", "authorized", remoteAddr);
                    AccessStatusResponse response = new AccessStatusResponse(defaultPath);
                    return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(response));
                }
            }
            // check auth token
            else {
                // Answered before the password check, returning the caller's remote address
                // wrapped in UsernameResponse.
                if ("/wfm/api/v1/username".equals(requestUri)) {
                    UsernameResponse response = new UsernameResponse(remoteAddr);
                    return Response.newFixedLengthResponse(Status.OK, "application/json", gson.toJson(response));
                }
                String authToken = session.getCookies().read("authorization");
                // if API secured by password
                if (configProvider.isSecuredByPass()) {
                    // With password protection on, a cookie token that isAuthTokenValid rejects
                    // gets the login page with status 200 rather than an error code.
                    if (!authValidator.isAuthTokenValid(remoteAddr, authToken)) {
                        InputStream in = getAssetFile("web/login.html");
                        Response response = Response.newChunkedResponse(Status.OK, "text/html", in);
                        response.addCookieHeader("lang=" + environmentInformer.getLocale().getLanguage());
                        return response;
                    }
                }
                // requests outside the internal storage need storage permissions
                String referer = headers.get("referer");
                if (referer != null ) {
                    referer = referer.substring(referer.indexOf("/", 7));
                }

                // Outside internal storage, read permission is needed for every request and write
                // permission also for API calls; a missing one is requested from the notifier and
                // answered with a plain-text 200 prompt.
                if (!(requestUri.startsWith(internalStorageDir.getAbsolutePath()) || (referer != null && referer.startsWith(internalStorageDir.getAbsolutePath())))) {
                    if (!environmentInformer.isExtStorageReadable()) {
                        notifier.askForReadPermission(requestUri);
                        return Response.newFixedLengthResponse(Status.OK, "text/plain", "Grant read permission");
                    }
                    if (API.isApiCall(requestUri)) {
                        if (!environmentInformer.isExtStorageWritable()) {
                            notifier.askForWritePermission(requestUri);
                            return Response.newFixedLengthResponse(Status.OK, "text/plain", "Grant write permission");
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only for an exact match of the auth endpoint URI.
     */
    private boolean isAuthorizationRequest(String requestUri) {
        if ("/wfm/api/v1/auth".equals(requestUri)) {
            return true;
        } else {
            return false;
        }
    }

    protected final InputStream getAssetFile(String path) {
        // Resolved from the classpath; ClassLoader gives null when no such resource exists.
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    protected final Response getResource(String requestUri) {
        String mime;
        // Type is chosen by substring, css first: a path containing css is text/css even if it
        // also contains js, and a path with neither is served as image/png.
        if (requestUri.contains("css")) {
            mime = "text/css";
        } else if (requestUri.contains("js")) {
            mime = "application/javascript";
        } else {
            mime = "image/png";
        }
        // Drops the first five characters, the /wfm/ prefix: /wfm/web/css/login.bundle.css becomes
        // the asset path web/css/login.bundle.css.
        String file = requestUri.substring(5);
        return Response.newChunkedResponse(Status.OK, mime, getAssetFile(file));
    }

    /**
     * Formats in the environment's locale, then notifies every listener: level 1100 goes to
     * onError, any other level, such as the 700 used by serve, to onInfo.
     */
    protected final void logListeners(int level, String bundle, String message, String... params) {
        message = readBundle(bundle, message, environmentInformer.getLocale(), params);
        if (level == 1100) {
            for (LogListener logListener : logListeners) {
                logListener.onError(message);
            }
        } else {
            for (LogListener logListener : logListeners) {
                logListener.onInfo(message);
            }
        }
    }

    protected final void log(int level, String bundle, String message, String... params) {
        // With a bundle and key, the text is formatted in the root locale; otherwise the params
        // are concatenated with no separator.
        if (bundle != null && message != null) {
            message = readBundle(bundle, message, new Locale(""), params);
        } else {
            StringBuilder builder = new StringBuilder();
            for (String param : params) {
                builder.append(param);
            }
            message = builder.toString();
        }
        // 500 maps to debug, 1100 to error and every other level to info.
        if (level == 500) {
            Log.debug(message);
        } else if (level == 1100) {
            Log.error(message);
        } else {
            Log.info(message);
        }
    }

    protected final String readBundle(String bundleName, String message, Locale locale, String... params) {
        // ResourceBundle throws MissingResourceException when the bundle or key is absent; params
        // fill the pattern's format specifiers in order.
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
        String pattern = bundle.getString(message);
        return String.format(pattern, (Object[]) params);
    }

    protected final String readBundle(String bundleName, String message, String... params) {
        return readBundle(bundleName, message, environmentInformer.getLocale(), params);
    }
}
