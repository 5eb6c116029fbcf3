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

        String callBack  = url.substring("/wfm/api/v1".length());

        for(String total: apis) {
                if(total.equals(callBack)){
                    return true;
                }

                if(total.equals("/download") &&
                        callBack.startsWith("/download/") && callBack.indexOf("/",10) == -1){
                    return true;
                }

                //ID per task
                if(total.equals("/tasks") &&
                        callBack.startsWith("/tasks/") && callBack.indexOf("/",7) == -1){
                    return true;
                }
        }

        return false;
    }

}
