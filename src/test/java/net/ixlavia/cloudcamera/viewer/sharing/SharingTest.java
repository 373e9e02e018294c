/*
 * Walks the Friends tab from Facebook login to a shared camera, using accounts the test creates on
 * StandIn through WebClient. FRIEND and KIM get Facebook IDs, KIM is invited from the list,
 * FRIEND's link to this phone is pushed and accepted, and this phone's camera is then given
 * permission 2 for FRIEND. PushLink replays FRIEND's first server link to GCMIntentService, so
 * each push must follow the server change it reports. Row and Shown look only at laid-out list
 * children and give null or false for rows not yet laid out.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import net.ixlavia.cloudcamera.GCMIntentService;
import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.StandIn;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.viewer.activities.EventCamSwipeActivity;
import net.ixlavia.cloudcamera.viewer.activities.LinkCamPermissionActivity;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Friends tab against the stand-in: Facebook friends from the Facebook stand-in's file, one
 * invited, a link from another accepted, and this phone's camera shared with that friend.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private static final String FRIEND = "friend@example.com", FRIEND_TOKEN = "token-of-friend";
    private static final String KIM = "kim@example.com", KIM_TOKEN = "token-of-kim";
    @ClassRule
    public static final StandIn standIn = new StandIn();

    /**
     * The stand-in has no push service: the test hands the app the server's "Link/Add" push of
     * the friend's link, as GCM would.
     */
    static void PushLink() throws Exception {
        // Reads FRIEND's link list as JSON text and pushes only its first object, so this method
        // never reports any other link.
        String links = WebClient.GetLinkList(FRIEND, FRIEND_TOKEN, new Object()).data;
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("Type", "Link").putExtra("Op", "Add")
                .putExtra("Data", new JSONArray(links).getJSONObject(0).toString());
        // handleIntent runs the service's intent handling on the test thread, so the push is
        // processed before this returns.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
    }

    static View Row(ListView list, int position, int id) {
        // getChildAt counts laid-out children, not adapter positions.
        View row = list.getChildAt(position);
        return row == null ? null : row.findViewById(id);
    }

    /**
     * Only the first laid-out row is checked.
     */
    static boolean Shown(ListView list, int id) {
        View view = Row(list, 0, id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void linkAcceptedAndCameraSharedShowOnTheFriendsTab() throws Exception {
        StandIn.SignIn("viewer@example.com");
        // Accounts of this phone's Facebook friends (it signs in as 100001), who use the app
        assertTrue(WebClient.VerifyOrCreateAccount(FRIEND, FRIEND_TOKEN, new Object()).success);
        assertTrue(WebClient.SetFacebookID(FRIEND, FRIEND_TOKEN, "standin-100002", new Object()).success);
        assertTrue(WebClient.VerifyOrCreateAccount(KIM, KIM_TOKEN, new Object()).success);
        assertTrue(WebClient.SetFacebookID(KIM, KIM_TOKEN, "standin-100003", new Object()).success);

        EventCamSwipeActivity main = Robolectric.buildActivity(EventCamSwipeActivity.class).setup().get();
        main.SetCurrentTab(2);
        ListView list = (ListView) main.findViewById(R.id.listViewShare);
        ((ViewGroup) main.findViewById(R.id.facebook_login_layout)).getChildAt(1).performClick();
        // Waits until the list is visible with two rows laid out.
        StandIn.WaitFor(60, () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        // The Facebook login has settled: no friend fetch, user fetch or Facebook-id setter runs,
        // and none is left to start on the main looper; the app starts no fetch again until a push
        StandIn.WaitFor(60, () -> !FacebookFriendManager.refreshRunning && !FacebookFriendManager.userGetRunning
                && !FacebookFriendManager.setterRunning && shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals("Alex Camera", ((TextView) Row(list, 0, R.id.textViewLinkUserName)).getText().toString());
        // The phone's own Facebook ID, stored by the login, is the one FRIEND links to below.
        assertEquals("100001", StoredPreferences.GetFacebookID());
        assertEquals("Kim Neighbour", ((TextView) Row(list, 1, R.id.textViewLinkUserName)).getText().toString());
        // The second row's friend must be flagged as using the app.
        assertTrue(FacebookFriendManager.GetFriendByPosition(1).hasApp);
        Row(list, 1, R.id.imageButtonInvite).performClick();
        // The invite must show up in KIM's server link list as owned by this phone's account. The
        // check is a substring match on the JSON text.
        StandIn.WaitFor(60, () -> WebClient.GetLinkList(KIM, KIM_TOKEN, new Object()).data.contains("\"owner\":\"viewer@example.com\""));

        // FRIEND links to Facebook ID 100001 on the server; the app learns of it only through the
        // push that follows.
        assertTrue(WebClient.CreateFacebookLink(FRIEND, FRIEND_TOKEN, "standin-100002", new String[] {"100001"}, new Object()).success);
        PushLink();
        // The friend leaves the invite list for the link; Kim, invited, is not offered again
        StandIn.WaitFor(60, () -> Shown(list, R.id.ImageButtonLinkAccept) && list.getChildCount() == 1);
        assertEquals(FRIEND, ((TextView) Row(list, 0, R.id.textViewLinkUserName)).getText().toString());
        Row(list, 0, R.id.ImageButtonLinkAccept).performClick();
        StandIn.WaitFor(60, () -> WebClient.GetLinkList(FRIEND, FRIEND_TOKEN, new Object()).data.contains("\"accepted\":true"));
        // The accepted state reaches the app only through this second push, after which the
        // share-camera button shows.
        PushLink();
        StandIn.WaitFor(60, () -> Shown(list, R.id.imageButtonshareCamera));

        Row(list, 0, R.id.imageButtonshareCamera).performClick();
        // The click only queues the permissions screen's intent. The test builds the screen from
        // it and keeps the controller to destroy it later.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LinkCamPermissionActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<LinkCamPermissionActivity> permissionsScreen = Robolectric.buildActivity(LinkCamPermissionActivity.class, open).setup();
        LinkCamPermissionActivity permissions = permissionsScreen.get();
        ListView cameras = (ListView) permissions.findViewById(R.id.listViewMyCameras);
        StandIn.WaitFor(60, () -> cameras.isShown() && cameras.getChildCount() == 1);
        ((Spinner) Row(cameras, 0, R.id.spinnerlinkCameraPermission)).setSelection(2);
        // Selecting spinner position 2 must reach the server as permission 2. FRIEND's camera list
        // must then hold exactly one camera, with this phone's device ID.
        StandIn.WaitFor(60, () -> {
            CamInfo[] shared = CamInfo.ArrayFromJson(WebClient.GetCameraList(FRIEND, FRIEND_TOKEN, new Object()).data);
            return shared.length == 1 && shared[0].deviceID.equals(StoredPreferences.GetDeviceID()) && shared[0].permission == 2;
        });
        // Tearing the screen down must leave no LinkCamPermissionActivity receiver registered with
        // StandIn.
        permissionsScreen.pause().stop().destroy();
        assertEquals(0, StandIn.Receivers(LinkCamPermissionActivity.class));
    }
}
