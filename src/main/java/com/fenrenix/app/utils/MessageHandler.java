/*
 * Shows Android dialogs driven by messages handed to this handler: arg1 1 asks the user to approve
 * a connecting client IP, while 2 and 3 request storage read or write permission. The Activity is
 * held only weakly, so dialogs are built from it only while it still exists. Approve and deny
 * decisions go to the granter at once, or are queued in delayedResponses while it is null and
 * replayed in order when setGranter supplies one. pendingRequests keeps one approval dialog per IP
 * at a time.
 */
package com.fenrenix.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.fenrenix.app.androidservice.interfaces.users.UserRightsGranter;
import com.fenrenix.app.gui.main_activity.MainActivity;
import com.fenrenix.wfm.API;
import com.fenrenix.wfm.app.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class MessageHandler extends Handler {

    /**
     * Weak so this handler does not keep the Activity reachable; get() can return null once it is
     * gone, which notifyApprovalRequest checks before building a dialog.
     */
    private WeakReference<Activity> contextWeakReference;
    /**
     * While this is null, dialog decisions are queued instead of forwarded.
     */
    private volatile UserRightsGranter granter;

    /**
     * Decisions made while no granter was set, kept in click order and drained oldest first by
     * setGranter.
     */
    private volatile LinkedList<DelayedResponse> delayedResponses = new LinkedList<>();
    /**
     * IPs whose approval dialog has been requested; an IP is removed on dismissal or back key, and
     * until then repeat requests for it show nothing.
     */
    private volatile Set<String> pendingRequests = new HashSet<>();

    public MessageHandler(Activity context, UserRightsGranter granter){
        contextWeakReference = new WeakReference<>(context);
        this.granter = granter;
    }

    @Override
    public void handleMessage(Message message){
        String permission = null;

        // Values other than 1, 2 and 3 are ignored.
        switch (message.arg1){

            // connection approval request
            case 1:
                final String clientIp = message.getData().getString("CLIENT_IP");

                System.out.println("Approval request: "+clientIp);
                // add returns false when the IP is already pending, so a duplicate request does
                // not open a second dialog.
                if(pendingRequests.add(clientIp)) {
                    notifyApprovalRequest(clientIp);
                }
                break;

            // write permission request
            case 3:
                // No break: control falls into case 2 so both cases share the askPermission call
                // below.
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // read permission request
            case 2:
                // Keeps WRITE when coming from case 3 and picks READ only when case 2 is entered
                // directly with permission still null.
                permission = permission == null?Manifest.permission.READ_EXTERNAL_STORAGE:permission;
                String refererUrl = message.getData().getString("REFERER_URL");
                askPermission(permission, refererUrl);
        }
    }

    /**
     * Requests the permission straight away unless Android says a rationale should be shown; in
     * that case it first shows a dialog whose Allow button makes the same request.
     */
    private void askPermission(final String permission, String refererUrl){

        // Should we show an explanation?
        final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(contextWeakReference.get(),permission);

        if(!shouldShowRationale){
             ActivityCompat.requestPermissions(contextWeakReference.get(),
                    new String[]{permission},
                    1997);

            return;
        }

        StringBuilder builder = new StringBuilder();

        // Prefixes the referer only when it is not an API endpoint path, so "/wfm/api/v1/copy"
        // gets no prefix while another URL is formatted into file_in_ext.
        if (refererUrl != null && !API.isApiCall(refererUrl)) {
            new Formatter(builder).format(contextWeakReference.get().getString(R.string.file_in_ext), refererUrl);
            builder.append(". ");
        }

        // Any permission other than READ gets the write message.
        int resource = permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)?
                R.string.read_permission_request_msg:R.string.write_permission_request_msg;

        builder.append(contextWeakReference.get().getString(resource));

        String msg = builder.toString();
        new AlertDialog.Builder(contextWeakReference.get())
                .setTitle(R.string.permission_request_title)
                .setMessage(msg)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions(
                                contextWeakReference.get(),
                                new String[]{permission},
                                1997);
                    }
                }).show();



    }

    /**
     * Builds the approve/deny dialog for one IP, only when the Activity exists and
     * MainActivity.VISIBLE is set.
     */
    private void notifyApprovalRequest(final String clientIp){
        if(contextWeakReference.get() == null || !MainActivity.VISIBLE){
            System.out.println("Activity is null");
            return;
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(contextWeakReference.get())
                .setTitle("Connection Approval")
                .setTitle("Client "+clientIp+" wants to connect")
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Forwards the choice now if a granter exists; otherwise it is stored for
                        // setGranter to replay.
                        if(granter != null) {
                            granter.grantServerAccess(clientIp);
                            Log.d(clientIp, "Granted");
                        }else{
                            delayedResponses.add(new DelayedResponse(clientIp,true));
                        }
                    }
                }).setNegativeButton(R.string.deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(granter != null){
                            granter.denyServerAccess(clientIp);
                            return;
                        }
                        delayedResponses.add(new DelayedResponse(clientIp,false));
                    }
                });

        // OnDismissListener exists from API 17, and a dismissal after a button click also frees
        // the IP; older versions free it only on the back key through a key listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    pendingRequests.remove(clientIp);
                    System.out.println("back button pressed for ip "+clientIp);
                }
            });
        }else {
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        pendingRequests.remove(clientIp);
                        // Returning true consumes the back key, so the dialog's default back
                        // handling does not run.
                        return true;
                    }
                    return false;
                }
            });
        }

        // Re-reads the reference because the Activity may have been collected or started finishing
        // after the first check; a dialog is shown only for a live, non-finishing Activity.
        if(contextWeakReference.get() == null || contextWeakReference.get().isFinishing()) {
            System.out.println("Dialog dismissed");
            builder.create().dismiss();
        }else{
            builder.show();
        }
    }

    /**
     * Passing null only clears the granter; a non-null one first receives every queued decision,
     * in the order they were made, leaving the queue empty.
     */
    public void setGranter(UserRightsGranter granter) {
        this.granter = granter;

        if(this.granter == null)
            return;

        while(!delayedResponses.isEmpty()) {
            // getFirst then pop reads and removes the head, keeping first-in, first-out order.
            DelayedResponse dr = delayedResponses.getFirst();
            delayedResponses.pop();

            if (!dr.gotAccess()) {
                granter.denyServerAccess(dr.getClient());
            } else {
                granter.grantServerAccess(dr.getClient());
            }
        }
    }

    /**
     * One recorded user decision: the client IP and whether access was allowed.
     */
    private static class DelayedResponse{
        private String ip;
        private boolean gotAccess;

        public DelayedResponse(String ip, boolean gotAccess){
            this.ip=ip;
            this.gotAccess = gotAccess;
        }

        public boolean gotAccess(){
            return gotAccess;
        }

        public String getClient(){
            return ip;
        }
    }
}
