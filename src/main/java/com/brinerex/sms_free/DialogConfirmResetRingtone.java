/*
 * Confirmation dialog for resetting the ringtone; its answer goes out as a "RESET_CONFIRM"
 * broadcast carrying isApproved.
 */
package com.brinerex.sms_free;

import android.content.Intent;

import com.brinerex.sms_free.ui.DialogConfirm;

public class DialogConfirmResetRingtone extends DialogConfirm {

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intentSend = new Intent("RESET_CONFIRM");
        intentSend.putExtra("isApproved", isApproved);
        return intentSend;
    }

    @Override
    protected int getSourceTitleId() {
        return R.string.msg_confirm_reset_ringtone;
    }
}
