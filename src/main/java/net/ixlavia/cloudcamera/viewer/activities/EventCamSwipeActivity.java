/*
 * Hosts the main screen as three swiping tabs, Cameras, Events and Friends, on top of
 * TabSwipeActivity, kept in portrait. onCreate starts the shared managers before adding the tabs,
 * so fragments that register with those managers find them running. Page changes switch the camera
 * and event fragments between active and inactive through their static mThis handles, and the
 * friends page refreshes the share list. A new intent can jump to the Events tab, and activity
 * results are passed on to the share list fragment.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;

import net.ixlavia.cloudcamera.AppSettingsActivity;
import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.TabSwipeActivity;
import net.ixlavia.cloudcamera.shared.preferences.AudioPreferences;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.events.EventsListWrapper;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;
import net.ixlavia.cloudcamera.viewer.shared.NotificationHandler;
import net.ixlavia.cloudcamera.viewer.shared.Settings;
import net.ixlavia.cloudcamera.viewer.sharing.FacebookFriendManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

/**
 * The SurfaceHolder callbacks only keep the okToDraw flag; surfaceChanged does nothing.
 */
public class EventCamSwipeActivity extends TabSwipeActivity implements SurfaceHolder.Callback
{
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // The layout and pager view id are handed to the base class ahead of super.onCreate().
        super.SetLayout( R.layout.activity_eventcamswipe, R.id.viewPagerCameraEvent );
        super.onCreate( savedInstanceState );

        // Makes this activity the target for account error reporting. onResume repeats this so the
        // target is restored after another activity has taken over.
        AccountController.SetErrorActivity( this );

        // set orientation to be portrait by default
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // These managers are initialised before addTab, because CameraListFragment registers with
        // CameraListManager as soon as its view is created.
        AudioPreferences.Init( this );
        Settings.Init( getApplicationContext() );
        CameraListManager.Start( this );
        EventsListWrapper.Init( this );
        ImageDBManager.Init( this );

        // Start the share list manager
        ShareListManager.Start( this );

        // GCM checks
        GCMRegistrar.checkDevice( this );
        // Together with checkDevice, this throws if the device cannot use Google Cloud Messaging
        // or the manifest lacks the required entries, so such problems show at startup.
        GCMRegistrar.checkManifest( this );

        // Tab order fixes the page positions used elsewhere: 0 is Cameras, 1 is Events and 2 is
        // Friends, as matched in onPageChanged and onNewIntent. Each title string reaches its
        // fragment through createBundle.
        addTab( "Cameras", CameraListFragment.class, CameraListFragment.createBundle( "Fragment 1" ) );
        addTab( "Events", EventListFragment.class, EventListFragment.createBundle( "Fragment 2" ) );
        addTab( "Friends", ShareListFragment.class, ShareListFragment.createBundle( "Fragment 3" ) );

        // Check messaging registration...
        NotificationHandler.CheckMessagingRegistration( this );
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        // Portrait is requested again after every configuration change that reaches this activity.
        super.onConfigurationChanged( newConfig );

        // Lock to portrait again
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    protected void onResume()
    {
        // Base resume handling runs before event polling restarts and this activity re-registers.
        super.onResume();

        // Resume checking for events
        EventSync.SetPauseForLiveView( false );

        // Re-registers this activity for account errors each time it returns to the foreground.
        AccountController.SetErrorActivity( this );

        // Refresh facebook friends
        FacebookFriendManager.RefreshFriends( this, true );
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    protected void onPause()
    {
        // Adds nothing to the base pause handling.
        super.onPause();
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );

        // Extras may be absent. A "tab" value of "events" selects page 1, while "cameras", any
        // other value or a missing key leaves the current page as it is.
        Bundle bundle = intent.getExtras();
        if ( bundle != null )
        {
            String tab = bundle.getString( "tab" );
            if ( tab != null )
            {
                if ( tab.equals( "events" ) )
                    SetCurrentTab( 1 );
                else if ( tab.equals( "cameras" ) )
                {
                }
            }

        }
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // The menu is inflated through the ActionBarSherlock inflater, and super's result is
        // returned so the base class still decides whether the menu is shown.
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate( R.menu.activity_eventcamswipe, menu );
        return super.onCreateOptionsMenu( menu );
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            // The settings item opens the app settings screen and returns true to mark the
            // selection handled; any other item goes to super.
            case R.id.menu_settings:
            {
                Intent i = new Intent( getApplicationContext(), AppSettingsActivity.class );
                startActivity( i );
                return true;
            }
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    boolean okToDraw = false;

    @Override
    public void onPageChanged( int position )
    {
        // Pages 0 and 1 each make exactly one of the camera and event fragments active, and page 2
        // makes neither active. Each static handle is null-checked because it is set only once
        // that fragment's view exists.
        if ( position == 0 )
        {
            // Starting camera list tab
            if ( CameraListFragment.mThis != null )
                CameraListFragment.mThis.SetActiveView( true );
            if ( EventListFragment.mThis != null )
                EventListFragment.mThis.SetActiveView( false );
        }
        else if ( position == 1 )
        {
            // Starting events tab
            if ( CameraListFragment.mThis != null )
                CameraListFragment.mThis.SetActiveView( false );
            if ( EventListFragment.mThis != null )
                EventListFragment.mThis.SetActiveView( true );
        }
        else if ( position == 2 )
        {
            // Starting friends tab
            if ( CameraListFragment.mThis != null )
                CameraListFragment.mThis.SetActiveView( false );
            if ( EventListFragment.mThis != null )
                EventListFragment.mThis.SetActiveView( false );
			// The Friends page refreshes friends with false as the second argument, unlike
			// onResume's true, and then rebuilds the share list if that fragment's handle is set.
			FacebookFriendManager.RefreshFriends( this, false );
			if ( ShareListFragment.mThis != null )
				ShareListFragment.mThis.RebuildList();
        }

        // Every page change is logged, including positions beyond 2, which change no fragment
        // state.
        CamLogger.Info( "PageChanged to " + position );
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        // okToDraw is true only between surfaceCreated and surfaceDestroyed.
        okToDraw = true;
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
    {
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        // Cleared as soon as the surface goes away.
        okToDraw = false;
    }

    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    //======================================================================================
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Base handling of the result runs first, then the same result is forwarded to the share
        // list fragment when its static handle is set.
        super.onActivityResult( requestCode, resultCode, data );

        // Forward the result to the share list fragment
        if ( ShareListFragment.mThis != null )
            ShareListFragment.mThis.onActivityResult( requestCode, resultCode, data );
    }
}
