package net.ixlavia.cloudcamera;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, against the running stand-in server: the phone's Google
 * account (system property viewer.account), the launcher ViewerStartActivity built and resumed, its
 * main looper run while Google answers the account manager's token requests, and the activity that
 * the app opens next is started and printed. Where the login form asks, the account is picked as
 * the user would. Run by `mvn -q test-compile exec:exec` (exec-maven-plugin in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerLauncher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ViewerLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's own threads keep running, as on a phone
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Account account = new Account(System.getProperty("viewer.account", "someone@example.com"), "com.google");
        String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email";
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        Activity start = Robolectric.buildActivity(ViewerStartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (start.findViewById(R.id.login_form).getVisibility() == View.VISIBLE) {
            ((ListView) start.findViewById(R.id.listViewGoogleAccount)).performItemClick(null, 0, 0);
        }
        Intent next = null;
        for (int i = 0; next == null; i++) {
            if (accounts.peekAuthToken(account, scope) == null) {
                accounts.setAuthToken(account, scope, "token-" + i);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(start).getNextStartedActivity();
        }
        Class<? extends Activity> reached = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(reached, next).setup();
        System.out.println("Reached " + reached.getSimpleName() + " signed in as " + account.name);
    }
}
