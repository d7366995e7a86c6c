/*
 * Permission confirmation whose answer is broadcast as "CloseDetailActivity" with SendFrom
 * "Dialog" and isApproved, the form DetailActivity's receiver handles.
 */
package com.brinerex.sms_free;

import android.content.Intent;

import com.brinerex.sms_free.ui.DialogConfirm;

public class DialogPermissionConfirm extends DialogConfirm{
    @Override
    protected Intent getIntentBroadCast(boolean isApproved){
        Intent intentSend = new Intent("CloseDetailActivity");
        intentSend.putExtra("SendFrom", "Dialog");
        intentSend.putExtra("isApproved", isApproved);
        return intentSend;
    }
}
