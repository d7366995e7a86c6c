/*
 * Dialog asking for a network connection; approving opens the system settings screen with request
 * code 1111 before the base handling runs, and getIntentBroadCast supplies no intent.
 */
package com.brinerex.sms_free;

import android.content.Intent;
import android.provider.Settings;

import com.brinerex.sms_free.ui.DialogConfirm;

public class DialogRequireInternet extends DialogConfirm{

    @Override
    protected int getSourceTitleId() {
        return R.string.msg_toast_connect_network;
    }

    @Override
    protected void processClickedBtn(boolean isApproved) {
        if (isApproved) {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1111);
        }
        super.processClickedBtn(isApproved);
    }
    @Override
    protected Intent getIntentBroadCast(boolean isApproved){
        return null;
    }
}
