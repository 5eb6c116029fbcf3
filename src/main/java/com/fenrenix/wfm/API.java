/*
 * Decides whether a URL path names one of the server's API endpoints under /wfm/api/v1, matching
 * the exact names plus /download/ and /tasks/ followed by a single segment.
 */
package com.fenrenix.wfm;

public class API {

    private static final String[] apis = {
            "/auth",
            "/download",
            "/copy",
            "/move",
            "/delete",
            "/rename",
            "/mkdir",
            "/tasks",
            "/file_upload",
            "/access_status",
            "/username",
            "/get_tree",
            "/vacant_dir_name"
    };
    public static final boolean isApiCall(String url){
        if(!url.startsWith("/wfm/api/v1"))
            return false;

        String apiCall  = url.substring("/wfm/api/v1".length());

        for(String api: apis) {
                if(api.equals(apiCall)){
                    return true;
                }

                // 10 is the length of "/download/", so no slash may follow it: "/download/abc"
                // matches, "/download/a/b" does not; /tasks/ uses 7 the same way.
                if(api.equals("/download") &&
                        apiCall.startsWith("/download/") && apiCall.indexOf("/",10) == -1){
                    return true;
                }

                //ID per task
                if(api.equals("/tasks") &&
                        apiCall.startsWith("/tasks/") && apiCall.indexOf("/",7) == -1){
                    return true;
                }
        }

        return false;
    }

}
