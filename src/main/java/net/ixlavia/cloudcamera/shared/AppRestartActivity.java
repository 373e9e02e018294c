package net.ixlavia.cloudcamera.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Restarts the app from scratch. doRestart opens this activity, which the manifest puts in a process
 * of its own (":restart"); it ends the app's old process, so no static state survives, opens the
 * launcher activity in a new task and ends itself.
 */
public class AppRestartActivity extends Activity {
    static final String EXTRA_OLD_PID = "oldPid";

    public static void doRestart(Activity activity) {
        Intent intent = new Intent(activity, AppRestartActivity.class);
        intent.putExtra(EXTRA_OLD_PID, Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int oldPid = getIntent().getIntExtra(EXTRA_OLD_PID, -1);
        if (oldPid != -1 && oldPid != Process.myPid())
            Process.killProcess(oldPid);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
        if (oldPid != Process.myPid())
            Process.killProcess(Process.myPid());
    }
}
