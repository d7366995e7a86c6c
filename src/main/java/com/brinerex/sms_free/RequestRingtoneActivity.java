/*
 * Collects a ringtone request (name, singer, email, and a new-or-update choice) and sends it as a
 * GET request on a background thread. clickSubmit checks the input, builds a ModelRequest, turns
 * it into a URL through URLBuilder and hands that URL to SendRequestRingtone. When the send
 * succeeds, the task's onPostExecute shows a toast and calls reset on the activity. The task
 * reaches the activity only through a weak reference, and onDestroy cancels the current task.
 * Tapping a field's label moves focus to that field.
 */
package com.brinerex.sms_free;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.sms_free.model.ModelRequest;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.request.URLBuilder;

import java.lang.ref.WeakReference;

public class RequestRingtoneActivity extends BaseAdsActivity implements View.OnClickListener {
    private EditText mEditName;
    private EditText mEditSinger;
    private EditText mEditMail;
    private SendRequestRingtone requestRingtone;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_request_ringtone);
        initAds();
        init();
    }

    private void init() {
        getViewById(R.id.radioButton_newring);
        getViewById(R.id.radioButton_update);
        mEditName = (EditText) getViewById(R.id.edt_name);
        mEditSinger = (EditText) getViewById(R.id.edt_siger);
        mEditMail = (EditText) getViewById(R.id.edt_mail);
        radioGroup = (RadioGroup) getViewById(R.id.radioGroup_seclect);

        TextView label_name = (TextView) getViewById(R.id.tv_name);
        TextView label_singer = (TextView) getViewById(R.id.tv_singer);
        TextView label_mail = (TextView) getViewById(R.id.tv_mail);

        // The labels send their taps to onClick, which focuses the matching edit field.
        label_name.setOnClickListener(this);
        label_singer.setOnClickListener(this);
        label_mail.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        // A task cancelled here gets onCancelled instead of onPostExecute, so it shows no toast
        // and does not touch the fields after the screen is gone.
        if (requestRingtone != null)
            requestRingtone.cancel(true);
        super.onDestroy();
    }

    public void clickBack(View view) {
        super.onBackPressed();
    }

    public void clickSubmit(View view) {
        // Nothing happens while NetChecker reports offline. The name must be non-empty and the
        // email must pass Utils.isEmailValid; the singer is optional. A failed check shows a
        // toast, focuses the field and returns before any request is built.
        if (NetChecker.isOnline(getApplicationContext(), true)) {
            if (TextUtils.isEmpty(mEditName.getText().toString())) {
                Toast.makeText(getApplicationContext(), getString(R.string.re_msg_name_none), Toast.LENGTH_SHORT).show();
                mEditName.requestFocus();
                return;
            }
            if (!Utils.isEmailValid(mEditMail.getText().toString())) {
                Toast.makeText(getApplicationContext(), getString(R.string.re_msg_email_wrong), Toast.LENGTH_SHORT).show();
                mEditMail.requestFocus();
                return;
            }
            ModelRequest requestBody = new ModelRequest(getRequestType(), mEditName.getText(), mEditSinger.getText(), mEditMail.getText());
            String requestUrl = URLBuilder.getInstance().getRequestUrl(requestBody).url();
            requestRingtone = new SendRequestRingtone(this);
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // queueing behind them on the serial default executor.
            requestRingtone.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUrl);
        }
    }

    /**
     * Clears only name and singer; the email stays, so a follow-up request reuses it.
     */
    private void reset() {
        mEditName.setText("");
        mEditSinger.setText("");
        mEditName.requestFocus();
    }

    private String getRequestType() {
        // If nothing is checked, the id is -1, so anything other than the new-ring button maps to
        // "update".
        if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_newring)
            return "new";
        return "update";
    }

    private static class SendRequestRingtone extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<RequestRingtoneActivity> activityWeakRef;

        public SendRequestRingtone(RequestRingtoneActivity activity) {
            activityWeakRef = new WeakReference<RequestRingtoneActivity>(activity);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            RequestRingtoneActivity activity = activityWeakRef.get();
            // If the activity has already been collected, it returns false without sending
            // anything.
            if (activity == null || activity.getApplicationContext() == null)
                return false;
            try {
                // The response is ignored; only an exception counts as failure.
                HttpRequest.sendGetServer(params[0], false);
            } catch (Exception e) {
                Utils.LOG(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            RequestRingtoneActivity activity = activityWeakRef.get();
            // A failed send gives no feedback to the user.
            if (activity == null || !success)
                return;
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_after_request), Toast.LENGTH_LONG).show();
            activity.reset();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_name:
                mEditName.requestFocus();
                break;
            case R.id.tv_singer:
                mEditSinger.requestFocus();
                break;
            case R.id.tv_mail:
                mEditMail.requestFocus();
                break;
        }
    }
}
