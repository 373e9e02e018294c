/*
 * Shows the user's cameras as a list and keeps it current as CameraListManager reports changes.
 * The fragment registers itself as a CameraUpdateReceiver when its view is built and unregisters
 * when the view is destroyed. Events that change which cameras exist post a visibility toggle and
 * notifyDataSetChanged, while per-camera events re-bind only that camera's visible row. The inner
 * adapter reads rows straight from CameraListManager by position, groups them under owner
 * dividers, and wires tap targets for live view, settings, arming and notifications. Two flags
 * gate updates: the hosting tab pager drives activeView, and this fragment's resume and pause
 * drive updateImages.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.camera.CameraActivity;
import net.ixlavia.cloudcamera.shared.CamImage;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.CameraSettings;
import net.ixlavia.cloudcamera.shared.NativeJpegView;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.billing.BillingHelper;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.cameras.CameraUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;

public class CameraListFragment extends Fragment implements CameraUpdateReceiver
{
	/**
	 * Static handle to the fragment whose view was created most recently, set in onCreateView. The
	 * host activity reads it on page changes to switch this fragment's active state, so it is null
	 * until the first view is built.
	 */
	static CameraListFragment mThis = null;

    /**
     * Bundle key under which createBundle stores the tab title.
     */
    public static final String EXTRA_TITLE = "title";

    //==========================================================================================
    static public Bundle createBundle( String title )
    {
        // Builds the argument bundle that the host activity passes to addTab; it holds only the
        // title under EXTRA_TITLE.
        Bundle bundle = new Bundle();
        bundle.putString( EXTRA_TITLE, title );
        return bundle;
    }

	RelativeLayout noCameraLayout;
	ListView listView;
    TextView helpTextView;
	MyAdapter adapter;
	
	/**
	 * True while the camera tab is the selected page, and changed by SetActiveView. While it is
	 * false, RebuildList and RefreshCamera do nothing, so SetActiveView(true) rebuilds to catch
	 * up.
	 */
	boolean activeView = true;
    /**
     * True between onResume and onPause. Only ImageUpdate checks it, so new images are not pushed
     * into rows while paused, but settings and connection changes still refresh rows whenever
     * activeView is true.
     */
    boolean updateImages = true;

    ImageButton buttonCameraSettings;
    Button buttonCameraMode;

	//==========================================================================================
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
    	// Set before the view is inflated, so the host activity can reach this instance as soon as
    	// the view exists.
    	mThis = this;

        View view = inflater.inflate( R.layout.fragment_camera_list, container, false );


        noCameraLayout = (RelativeLayout) view.findViewById(R.id.layoutNoCameras);
        // Stays hidden until RebuildList has counted the cameras, so the empty-list panel is not
        // shown before the first count.
        noCameraLayout.setVisibility(View.GONE);

        helpTextView = (TextView) view.findViewById(R.id.textViewHelpText);
        // LinkMovementMethod makes links in the help text respond to taps.
        helpTextView.setMovementMethod (LinkMovementMethod.getInstance());

		listView = (ListView) view.findViewById(R.id.listViewCameras);
		adapter = new MyAdapter( getActivity() );
		listView.setAdapter(adapter);
		
		// Pairs with RemoveUpdateReceiver in onDestroyView. From here on, manager callbacks can
		// arrive, and those that touch the list post their work onto the list view's thread.
		CameraListManager.AddUpdateReceiver( this );

        buttonCameraMode = (Button) view.findViewById(R.id.buttonCameraMode);
        buttonCameraSettings = (ImageButton) view.findViewById(R.id.imageButtonCameraSettings);

        buttonCameraMode.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                GotoCameraMode();
            }
        } );

        buttonCameraSettings.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // The header settings button opens settings for this device's own ID, not for a
                // listed camera.
                CamSettingsActivity.MovetoCameraSettings( CameraListFragment.this.getActivity(), StoredPreferences.GetDeviceID() );
            }
        } );

        return view;
    }

    private void GotoCameraMode()
    {
        // Opens the camera capture screen with no extras.
        Intent i = new Intent(getActivity(), CameraActivity.class );
        startActivity( i );
    }

    //==========================================================================================
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Workaround for Android bug 19917: never save an empty bundle
        if ( outState.isEmpty() )
        {
            outState.putString( "WORKAROUND_FOR_BUG_19917_FRAGMENT_KEY", "WORKAROUND_FOR_BUG_19917_FRAGMENT_VALUE" );
        }
        // The placeholder entry is added before super stores its own state, so the bundle passed
        // on is never empty.
        super.onSaveInstanceState( outState );
    }

    //==========================================================================================
	private void RebuildList()
	{
		// Skipped entirely while another tab is showing; SetActiveView(true) calls this again on
		// return.
		if ( activeView )
		{
			CamLogger.Info( "Camera list display update" );
			// listView is null only before onCreateView has run.
			if ( listView != null )
				listView.post( new Runnable() {
					public void run() {
						MyAdapter a = (MyAdapter)listView.getAdapter();
						if ( a != null )
						{
							// Chooses between the list and the empty panel by camera count: 0
							// cameras shows noCameraLayout and hides the list, and any positive
							// count does the reverse.
							if ( CameraListManager.CountCameras() > 0 )
							{
								listView.setVisibility( ListView.VISIBLE );
								noCameraLayout.setVisibility(View.GONE);
							}
							else
							{
								listView.setVisibility( ListView.GONE );								
								noCameraLayout.setVisibility(View.VISIBLE);
							}
							// Makes the ListView call getCount and getView again, rebuilding the
							// visible rows from CameraListManager.
							a.notifyDataSetChanged();
						}
					}
				});
		}
	}
	
	//==========================================================================================
	public void ImageUpdate( CamImage image )
	{
		// Only the image's camID is used; the row is re-bound from the CamInfo that the manager
		// returns, not from this image object.
		if ( updateImages )
			adapter.RefreshCamera( image.camID );
	}
	
	//==========================================================================================
	@Override
	public void onResume()
	{
		super.onResume();
		// Turns image refreshes back on and rebuilds the list to show anything that changed while
		// paused.
		updateImages = true;
		RebuildList();
	}

    //==========================================================================================
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops only image pushes; other receiver callbacks stay live until onDestroyView.
        updateImages = false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes the registration made in onCreateView, so the manager stops calling into a
        // fragment that has no view.
        CameraListManager.RemoveUpdateReceiver( this );
    }

	//==========================================================================================
	public class MyAdapter extends BaseAdapter
	{
		/**
		 * Icons are decoded once in the constructor and shared by every row. noThumbIcon is used
		 * when a camera has no usable image, and the two shield bitmaps mark armed and disarmed.
		 */
		Bitmap noThumbIcon = null;
		Bitmap shieldIcon = null;
		Bitmap shieldNoTickIcon = null;
		Drawable nonArmedDrawable = null;
		
		/**
		 * Takes the hosting activity as the context for inflating rows and decoding the icon
		 * resources.
		 */
		MyAdapter( Context c )
		{
			context = c;
			layoutInflater = LayoutInflater.from(context);
			noThumbIcon = BitmapFactory.decodeResource( context.getResources(), R.drawable.logo );
			shieldIcon = BitmapFactory.decodeResource( context.getResources(), R.drawable.shield );
			shieldNoTickIcon = BitmapFactory.decodeResource( context.getResources(), R.drawable.shieldnotick );
		}

        private Context context;
        private LayoutInflater layoutInflater;

        //==========================================================================================
		@Override
		public int getCount()
		{
			// The row count comes straight from the manager, so the adapter keeps no copy of the
			// list and reflects the manager's state whenever the ListView asks.
			return CameraListManager.GetCameraCount();
		}

        //==========================================================================================
		@Override
		public Object getItem(int position)
		{
			// Returns the CamInfo at that position; RefreshCamera relies on this when it casts
			// getItemAtPosition to CamInfo.
			return CameraListManager.GetCameraByPosition( position );
		}

        //==========================================================================================
		@Override
		public long getItemId(int position)
		{
			// Positions double as IDs, so an ID does not follow a camera when the order changes.
			return position;
		}

        //==========================================================================================
        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View listItem = null;

            try
            {
                // A null convertView means there is no row to reuse, so a fresh row is inflated.
                // Otherwise the recycled row is rewritten in place, which is why the branches
                // below set visibility, text and listeners explicitly.
                if ( convertView == null )
                {
                    listItem = new View( context );
                    listItem = layoutInflater.inflate( R.layout.cameralistitem, null );
                }
                else
                    listItem = convertView;

                CamLogger.Info( "Camera list update pos " + position );
                long startTime = Utility.GetUWTime();
                final CamInfo cam = CameraListManager.GetCameraByPosition( position );
                // A missing camera leaves the row as inflated or as last recycled, and that row is
                // still returned.
                if ( cam == null )
                {
                    CamLogger.Error( "Could not find camera for camera list" );
                }
                else
                {
                    long currentTime = Utility.GetUWTime();
                    // startTime is taken before GetCameraByPosition, so this measures only that
                    // lookup. For example, start 1000 and current 1035 gives 35, which exceeds 20
                    // and is logged.
                    if ( ( currentTime - startTime ) > 20 )
                        CamLogger.Info( "Camera info took " + ( currentTime - startTime ) + " ms!!" );

                    // The manager reports whether this position starts a new owner group; only
                    // such rows show the divider label.
                    boolean newForUser = CameraListManager.IsNewUserByPosition( position );
                    TextView dividerTextView = (TextView) listItem.findViewById( R.id.textViewDivider );

                    if ( newForUser )
                    {
                        // Show the divider
                        String camOwnerString = cam.owner;
                        String usernameString = StoredPreferences.GetUserName();
                        // A null owner, a null stored user name, or a case-insensitive match
                        // (owner "Bob", user "bob") all label the group as the user's own cameras.
                        if ( camOwnerString == null || usernameString == null || usernameString.equalsIgnoreCase( camOwnerString ) )
                        {
                            dividerTextView.setText( "My Cameras" );
                        }
                        else
                        {
                            // For other owners the share list's display name is preferred, falling
                            // back to the raw owner string when none is found.
                            String name = ShareListManager.FindLinkUserName( camOwnerString );
                            if ( name == null )
                                dividerTextView.setText( camOwnerString );
                            else
                                dividerTextView.setText( name );
                        }
                        dividerTextView.setVisibility( TextView.VISIBLE );
                    }
                    else
                    {
                        // No divider
                        dividerTextView.setVisibility( TextView.GONE );
                    }

                    NativeJpegView thumbView = (NativeJpegView) listItem.findViewById( R.id.cameraThumb );
                    // Errors while setting the thumbnail are caught here, so the name and buttons
                    // below are still filled in.
                    try
                    {
                        // Picks the first usable source: full image data, then the thumbnail, then
                        // the logo. Each JPEG path needs both its has-flag set and a non-null
                        // array.
                        if ( cam.currentImage != null )
                        {
                            if ( cam.currentImage.hasData && cam.currentImage.data != null )
                            {
                                // The same +90 is added to the stored orientation for both the
                                // full image and the thumbnail, so both are rotated alike.
                                thumbView.SetJpeg( cam.currentImage.data, cam.currentImage.getOrientation() + 90, true );
                            }
                            else if ( cam.currentImage.hasThumb && cam.currentImage.thumb != null )
                            {
                                thumbView.SetJpeg( cam.currentImage.thumb, cam.currentImage.thumbOrientation + 90, true );
                            }
                            else
                            {
                                thumbView.SetBitmap( noThumbIcon, 1, true );
                            }
                        }
                        else
                        {
                            thumbView.SetBitmap( noThumbIcon, 1, true );
                        }
                    }
                    catch ( Exception e )
                    {
                        CamLogger.Error( e, true );
                    }

                    TextView textViewName = (TextView) listItem.findViewById( R.id.textViewListCamName );
                    // A null name clears the text, so a recycled row does not keep the previous
                    // camera's name.
                    if ( cam.name == null )
                        textViewName.setText( "" );
                    else
                        textViewName.setText( cam.name );

                    ImageView imageViewOnline = (ImageView) listItem.findViewById( R.id.imageViewOnline );
                    // An online camera gets a tinted indicator; an offline one has the filter
                    // cleared.
                    DisplayOnline( imageViewOnline, cam.online );

                    final ImageButton armedButton = (ImageButton) listItem.findViewById( R.id.imageButtonCameraArmed );
                    ImageButton settingsButton = (ImageButton) listItem.findViewById( R.id.imageButtonCameraSettings );
                    final ImageButton notifyButton = (ImageButton) listItem.findViewById( R.id.imageButtonNotify );

                    // Rows are tappable only when the camera can be viewed and is not this device
                    // itself. Four views share the same action, so a tap anywhere on the row opens
                    // live view for the camera captured at this binding.
                    if ( cam.CanView() && !cam.deviceID.equals( StoredPreferences.GetDeviceID() ) )
                    {
                        listItem.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View view )
                            {
                                GotoLiveView( cam.deviceID );
                            }
                        } );

                        thumbView.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View view )
                            {
                                GotoLiveView( cam.deviceID );
                            }
                        } );

                        imageViewOnline.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View view )
                            {
                                GotoLiveView( cam.deviceID );
                            }
                        } );

                        textViewName.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View view )
                            {
                                GotoLiveView( cam.deviceID );
                            }
                        } );
                    }
                    else
                    {
                        // A recycled row keeps no listener of the camera it showed before.
                        listItem.setOnClickListener( null );
                        thumbView.setOnClickListener( null );
                        imageViewOnline.setOnClickListener( null );
                        textViewName.setOnClickListener( null );
                    }

                    // Permission to change settings controls all three action buttons. Settings
                    // and arm also wait until cam.settings has downloaded, while notify needs only
                    // the permission.
                    if ( cam.CanChangeSettings() )
                    {
                        // Set up notification button
                        notifyButton.setVisibility( ImageButton.VISIBLE );
                        DisplayNotify( notifyButton, cam.notify );
                        // Each bind attaches a new listener that captures this row's camera ID and
                        // button, replacing any listener from a recycled row.
                        notifyButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View view )
                            {
                                NotifyButtonClick( cam.deviceID, notifyButton );
                            }
                        } );

                        if ( cam.settings != null )
                        {
                            // Set up settings button
                            settingsButton.setVisibility( ImageButton.VISIBLE );

                            // Set up armed/disarmed button
                            armedButton.setVisibility( ImageButton.VISIBLE );
                            DisplayArmed( armedButton, ( cam.settings != null && cam.settings.armed ) );
                            settingsButton.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    CamSettingsActivity.MovetoCameraSettings( CameraListFragment.this.getActivity(), cam.deviceID );
                                }
                            } );

                            armedButton.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    ArmCameraClick( cam.deviceID, armedButton );
                                }
                            } );
                        }
                        else
                        {
                            // Need to wait for settings first!
                            settingsButton.setVisibility( ImageButton.GONE );
                            armedButton.setVisibility( ImageButton.GONE );
                        }
                    }
                    else
                    {
                        // GONE buttons cannot be tapped, so listeners left on them from an earlier
                        // binding do not fire.
                        settingsButton.setVisibility( ImageButton.GONE );
                        armedButton.setVisibility( ImageButton.GONE );
                        notifyButton.setVisibility( ImageButton.GONE );
                    }
                }
            }
            catch ( Exception e )
            {
                // Any failure while filling the row is logged, and the row is returned as far as
                // it got.
                CamLogger.Error( "Error building camera item" );
                CamLogger.Error( e, true );
            }

            return listItem;
        }

        /**
         * If a live view activity instance already exists, it is told the camera first; the intent
         * then carries the same ID under "camID".
         */
        private void GotoLiveView( Long camID )
        {
            if ( LiveViewActivity.mThis != null )
                LiveViewActivity.mThis.SetCamera( camID );
            Intent i = new Intent( CameraListFragment.this.getActivity(), LiveViewActivity.class ).putExtra( "camID", camID );
            startActivity( i );
        }

        /**
         * Armed shows the shield with a green MULTIPLY tint, and disarmed shows the no-tick shield
         * with no filter. Both branches set image and filter, so a recycled row never keeps the
         * other state.
         */
        private void DisplayArmed( ImageButton armedButton, boolean armed )
        {
            if ( armed )
            {
                // Show as armed, green
                armedButton.setImageBitmap( shieldIcon );
                armedButton.setColorFilter( null );
                armedButton.setColorFilter( 0xFF66CC66, PorterDuff.Mode.MULTIPLY );
            }
            else
            {
                // Show as disarmed
                armedButton.setImageBitmap( shieldNoTickIcon );
                armedButton.setColorFilter( null );
            }
        }

        /**
         * Online uses the same green MULTIPLY tint as the armed shield; offline clears the filter
         * and shows the image as drawn.
         */
        private void DisplayOnline( ImageView onlineView, boolean online )
        {
            if ( online )
            {
                onlineView.setColorFilter( null );
                onlineView.setColorFilter( 0xff66cc66, PorterDuff.Mode.MULTIPLY );
            }
            else
            {
                onlineView.setColorFilter( null );
            }
        }

		/**
		 * Notifications use the same scheme: tinted when on, untinted when off.
		 */
		private void DisplayNotify( ImageButton notifyButton, boolean enabled )
		{
			if ( enabled )
			{
				// Show as on, orange
				notifyButton.setColorFilter( null );
				notifyButton.setColorFilter( 0xffffb550, PorterDuff.Mode.MULTIPLY );
			}
			else
			{
				// Show as off
				notifyButton.setColorFilter( null );
			}
		}
		
		//==========================================================================================
        private void NotifyButtonClick( Long camID, ImageButton notifyButton  )
        {
            // Switch on notification button
            CamInfo cam = CameraListManager.GetCamInfo( camID );
            // The camera is fetched again by ID at click time, so the flag toggled is the
            // manager's current record, not the one captured when the row was bound.
            if ( cam == null )
            {
                CamLogger.Error( "Unable to change notify for camera. Settings not available" );
                Utility.ShortToast( CameraListFragment.this.getActivity(), "Settings still downloading..." );
            }
            else
            {
                // The local flag and icon change at once, then SetNotify hands the new value to
                // the manager.
                cam.notify = !cam.notify;
                if ( cam.notify )
                {
                    Utility.ShortToast( CameraListFragment.this.getActivity(), "Event notifications enabled" );
                }
                else
                {
                    Utility.ShortToast( CameraListFragment.this.getActivity(), "Event notifications disabled" );
                }
                DisplayNotify( notifyButton, cam.notify );
                CameraListManager.SetNotify( camID, cam.notify );
            }
        }

        //==========================================================================================
        //==========================================================================================
        //==========================================================================================
        private void ArmCameraClick( Long camID, ImageButton armedButton )
        {
            // Switch on armed/disarmed button
            CamInfo cam = CameraListManager.GetCamInfo( camID );
            // Arming needs the camera record with its settings, a finished subscription check and
            // billing permission. Each failed gate only shows a message or the buy dialog and
            // leaves armed unchanged.
            if ( cam != null && cam.settings != null )
            {
                if ( !BillingHelper.SubscriptionChecked() )
                {
                    Utility.ShortToast( CameraListFragment.this.getActivity().getApplicationContext(), "Checking subscription..." );
                }
                else
                {
                    if ( !BillingHelper.CanArmCameras() )
                    {
                        BillingHelper.ShowBuyDialog( CameraListFragment.this.getActivity() );
                    }
                    else
                    {
                        // The toggle is applied to the shared settings object first, then
                        // SettingsChange tells the manager that this camera's settings changed.
                        cam.settings.armed = !cam.settings.armed;
                        if ( cam.settings.armed )
                        {
                            Utility.ShortToast( CameraListFragment.this.getActivity(), "Camera armed" );
                        }
                        else
                        {
                            Utility.ShortToast( CameraListFragment.this.getActivity(), "Camera disarmed" );
                        }
                        DisplayArmed( armedButton, cam.settings.armed );
                        CameraListManager.SettingsChange( camID );
                    }
                }
            }
            else
            {
                CamLogger.Error( "Unable to arm camera. Settings not available" );
                Utility.ShortToast( CameraListFragment.this.getActivity().getApplicationContext(), "Settings still downloading..." );
            }
        }

        //==========================================================================================
        //==========================================================================================
        //==========================================================================================
		public void RefreshCamera( final Long camID )
		{
			// Does nothing while the tab is inactive; the rebuild on the next SetActiveView(true)
			// covers the missed change.
			if ( activeView )
			{
				// Run on the GUI thread
				listView.post( new Runnable() {
					public void run()
					{
						// Only on-screen rows are searched. If the camera is scrolled off, nothing
						// is redrawn here, and getView binds it fresh when it scrolls in.
						int start = listView.getFirstVisiblePosition();
						int end = listView.getLastVisiblePosition();
						for ( int i = start; i <= end; i++ )
						{
							try
							{
								CamInfo c = (CamInfo) listView.getItemAtPosition( i );
								if ( c != null && c.deviceID.equals( camID ) )
								{
									// Child views are indexed from the first visible row, so with
									// first visible position 5, list position 7 is child 2.
									View view = listView.getChildAt( i - start );
									// Calling getView with the existing child as convertView
									// rewrites that row in place without a full
									// notifyDataSetChanged; the loop stops at the first match.
									listView.getAdapter().getView( i, view, listView );
									break;
								}
							}
							catch ( Exception e )
							{
								CamLogger.Error( e, true );
							}
						}
					}
				});
			}
		}
	}
		
	//==========================================================================================
	public void CameraAddOrUpdate( CamInfo camera )
	{
		// Additions, deletions, full updates and lost updates can change the set of rows, so each
		// of them rebuilds the whole list.
		RebuildList();
	}

	//==========================================================================================
	public void CameraDelete( Long camID )
	{
		RebuildList();
	}
	
	//==========================================================================================
	public void AllCameraUpdate()
	{
		RebuildList();
	}
	
	//==========================================================================================
	public void UpdatesLost()
	{
		RebuildList();
	}

	//==========================================================================================
	public void CameraSettingsChange( long camid, CameraSettings settings )
	{
		// Settings, connect and disconnect events concern one camera, so only its visible row is
		// re-bound; the long ID is boxed to Long for the deviceID comparison.
		adapter.RefreshCamera( camid );
	}

	//==========================================================================================
	public void CameraDisconnect( long camid )
	{
		adapter.RefreshCamera( camid );
	}
	
	//==========================================================================================
	public void CameraConnect( long camid )
	{
		adapter.RefreshCamera( camid );		
	}

	//==========================================================================================
    //==========================================================================================
    //==========================================================================================
	public void SetActiveView( boolean isActiveView )
	{
		// Called by the host activity on page changes. Activating rebuilds at once because updates
		// were dropped while the tab was inactive.
		activeView = isActiveView;
		if ( activeView )
			RebuildList(); 
	}
}
