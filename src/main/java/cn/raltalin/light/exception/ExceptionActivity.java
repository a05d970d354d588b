/*
 * Shows a crash screen. It sets localized title and button texts, then fills in the stack trace
 * and error time from the intent extras "stackTraceString" and "errorTime" that
 * ExceptionManager.goToErrorPage sets. Restart starts the app's launch intent with CLEAR_TOP and
 * then kills the current process; Quit only kills the process.
 */
package cn.raltalin.light.exception;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import cn.raltalin.light.util.I18n;
import cn.raltalin.light.util.logger.Logger;

public class ExceptionActivity extends Activity {
    private static final I18n i18n = I18n.Companion.share();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);

        TextView errorTitle = findViewById(R.id.system_error_title);
        errorTitle.setText(i18n.t("exception_info"));

        Button restartButton = findViewById(R.id.restart_button);
        restartButton.setText(i18n.t("restart_app"));

        Button quitButton = findViewById(R.id.quit_button);
        quitButton.setText(i18n.t("quit"));

        String stackTrace = getIntent().getStringExtra("stackTraceString");
        TextView stackTraceTextView = findViewById(R.id.stack_trace_text_view);
        stackTraceTextView.setText(stackTrace);

        String errorTime = getIntent().getStringExtra("errorTime");
        TextView errorTimeTextView = findViewById(R.id.error_time);
        // A missing errorTime extra is concatenated as the text null.
        errorTimeTextView.setText(i18n.t("exception_time") + errorTime);

        restartButton.setOnClickListener(v -> {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

            // getLaunchIntentForPackage returns null when the package has no launcher activity, so
            // only a log line is written.
            if (launchIntent == null) {
                Logger.e("exception", "Restart app failed");
            } else {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
            // Reached in both branches, so Restart ends this process even when no relaunch was
            // started.
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        quitButton.setOnClickListener(v -> android.os.Process.killProcess(android.os.Process.myPid()));
    }

}
