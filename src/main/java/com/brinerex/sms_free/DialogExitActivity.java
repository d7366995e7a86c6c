/*
 * Exit dialog that asks for an app rating and collects feedback. Each of the five buttons gets a
 * MyOnClickListener keyed by one constant string, and its onClick picks the branch. Later, Yes,
 * Send and Cancel thank the user and close the whole task with finishAffinity, while No swaps the
 * view to a feedback form with Send and Cancel. Yes and No store "dontshowagain" as true, and
 * Later stores it as false. Destroying the dialog calls MainActivity.setIsShowRater(true).
 */
package com.brinerex.sms_free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.sms_free.request.DownService;

import org.ringtone.apprater.AppRater;

public class DialogExitActivity extends AppCompatActivity {
    private EditText feedback;

    private Button btnNo;
    private Button btnYes;
    private Button btnLater;
    private Button btnCancel;
    private Button btnSend;

    private static final String RATE_LATER = "Later";
    private static final String RATE_YES = "Yes";
    private static final String RATE_SEND = "Send";
    private static final String RATE_CANCEL = "Cancel";
    private static final String RATE_NO = "No";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is cleared before super.onCreate, so nothing is restored from it after
        // recreation.
        if (savedInstanceState != null)
            savedInstanceState.clear();
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        initView();
    }

    @Override
    protected void onDestroy() {
        MainActivity.setIsShowRater(true);
        super.onDestroy();
    }

    private void initView() {
        feedback = (EditText) findViewById(R.id.feedbackForm);

        btnNo = (Button) findViewById(R.id.btn_rate_no);
        btnNo.setOnClickListener(new MyOnClickListener(RATE_NO));

        btnYes = (Button) findViewById(R.id.btn_rate_yes);
        btnYes.setOnClickListener(new MyOnClickListener(RATE_YES));

        btnLater = (Button) findViewById(R.id.btn_rate_later);
        btnLater.setOnClickListener(new MyOnClickListener(RATE_LATER));

        btnSend = (Button) findViewById(R.id.btn_rate_send);
        btnSend.setOnClickListener(new MyOnClickListener(RATE_SEND));

        btnCancel = (Button) findViewById(R.id.btn_rate_cancel);
        btnCancel.setOnClickListener(new MyOnClickListener(RATE_CANCEL));
    }

    /**
     * Replaces the three rating buttons with Send and Cancel, shows the feedback field and changes
     * the message to rate_title.
     */
    private void showFeedBack() {
        btnSend.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
        btnLater.setVisibility(View.GONE);
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);
        feedback.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtMessageDialog)).setText(getString(R.string.rate_title));
    }

    private class MyOnClickListener implements View.OnClickListener {

        /**
         * Compared with equals against the RATE_ constants; a key matching none of them makes the
         * click do nothing.
         */
        private String KeyRate = "";
        public MyOnClickListener(String keyRate) {
            this.KeyRate = keyRate;
        }

        @Override
        public void onClick(View v) {
            Activity activity = DialogExitActivity.this;
            if (KeyRate.equals(RATE_LATER)) {
                // Later stores false so the rating prompt may show again, whereas Yes and No store
                // true.
                RingPreferences.getInstance().putBoolean("dontshowagain", false);
                Toast.makeText(activity , R.string.thanks_for_use , Toast.LENGTH_LONG).show() ;
                finishAffinity() ;
            } else if (KeyRate.equals(RATE_YES)) {
                RingPreferences.getInstance().putBoolean("dontshowagain", true);
                Toast.makeText(activity , R.string.thanks_for_use , Toast.LENGTH_LONG).show() ;
                // AppRater.openById is given the package name, and the click is recorded as an
                // event before the task closes.
                AppRater.openById(activity, activity.getPackageName());
                ((MainApplication)activity.getApplication()).recordEvent("ClickRateApp", "ClickRateApp", "1") ;
                finishAffinity() ;
            } else if (KeyRate.equals(RATE_NO)) {
                showFeedBack();
                // No keeps the dialog open for feedback instead of closing it.
                RingPreferences.getInstance().putBoolean("dontshowagain", true);
            } else if (KeyRate.equals(RATE_SEND)) {
                String feedbackTxt = feedback.getText().toString();
                SendFeedbackTask sendFeedbackTask = new SendFeedbackTask();
                // The text is sent on the thread pool and finishAffinity follows at once; the
                // static task holds no activity reference, so it can outlive the dialog.
                sendFeedbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedbackTxt);
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                finishAffinity();
            } else if (KeyRate.equals(RATE_CANCEL)) {
                Toast.makeText(activity, R.string.thanks_for_use, Toast.LENGTH_LONG).show();
                finishAffinity();
            }
        }
    }

    /**
     * Static, so it keeps no reference to the dialog; the feedback is sent off the main thread.
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            DownService.sendFeedback(params[0]);
            return null;
        }
    }
}
