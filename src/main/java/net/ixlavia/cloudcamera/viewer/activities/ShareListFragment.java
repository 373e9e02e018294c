/*
 * Shows one list that puts the user's share links first and Facebook friends to invite after them.
 * When no Facebook ID is stored or no Facebook session is open, it shows a login panel in place of
 * the list. On view creation the fragment registers itself with ShareListManager and
 * FacebookFriendManager, and it unregisters on view destruction. Their callbacks all end in
 * RebuildList, which recounts both sources on the UI thread and tells the adapter to redraw. Row
 * buttons start background threads that retry a server call up to 30 times, pausing 3 seconds
 * between tries, and rebuild the list on success.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.shared.preferences.StoredPreferences;
import net.ixlavia.cloudcamera.shared.smartimage.SmartImageView;
import net.ixlavia.cloudcamera.shared.webclient.AccountController;
import net.ixlavia.cloudcamera.shared.webclient.WebClient;
import net.ixlavia.cloudcamera.shared.webclient.WebResponse;
import net.ixlavia.cloudcamera.viewer.sharing.FacebookFriendManager;
import net.ixlavia.cloudcamera.viewer.sharing.FacebookUpdateReceiver;
import net.ixlavia.cloudcamera.viewer.sharing.FriendHolder;
import net.ixlavia.cloudcamera.viewer.sharing.LinkInfo;
import net.ixlavia.cloudcamera.viewer.sharing.ShareListManager;
import net.ixlavia.cloudcamera.viewer.sharing.ShareUpdateReceiver;

public class ShareListFragment extends Fragment implements ShareUpdateReceiver, FacebookUpdateReceiver{

	public static final String EXTRA_TITLE="title";

	ListView listView;
	/**
	 * Written only by ShowLogin: true while the friend list is shown, false while the login panel
	 * is shown.
	 */
	boolean listFriends=false;
	/**
	 * Static handle that points to whichever instance most recently ran onCreateView.
	 */
	public static ShareListFragment mThis;
	LinearLayout facebookLoginLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{ 		
		mThis=this;
		View view;
		view= inflater.inflate(R.layout.fragment_share_list, container,false);
		ShareListManager.Start(getActivity());
		listView=(ListView)view.findViewById(R.id.listViewShare);
		facebookLoginLayout=(LinearLayout)view.findViewById(R.id.facebook_login_layout);
		MyAdapter adapter=new MyAdapter(getActivity());
		listView.setAdapter(adapter);
		// Both registrations are undone in onDestroyView, so callbacks arrive only while this view
		// exists.
		ShareListManager.AddUpdateReceiver(this);
		FacebookFriendManager.AddUpdateReceiver(this);
		// The helper is fed by the lifecycle methods below: onResume, onPause, onActivityResult,
		// onDestroy and onSaveInstanceState. Session state changes reach onSessionStateChange
		// through callback.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
		Session session=Session.getActiveSession();
		// With no active session, a session is opened from a cached token if possible. Any failure
		// is swallowed and leaves session null, which leads to the login panel below.
		if(session==null)
		{
			try{session=Session.openActiveSessionFromCache(this.getActivity());}
			catch(Exception ex){}
		}
		String fbid=StoredPreferences.GetFacebookID();
		// Without a stored Facebook ID the login panel is shown, and any open session is closed
		// with its token cleared. An open session therefore never outlives a missing stored ID.
		if(fbid==null || fbid.trim().isEmpty())
		{
			ShowLogin(true);
			if(session!=null && session.isOpened())
				session.closeAndClearTokenInformation();
		}
		else
		{
			// The list is shown only when both a stored ID and an open session exist; every other
			// case shows the login panel.
			if(session!=null && session.isOpened())
			{
				ShowLogin(false);
				FacebookFriendManager.RefreshFriends(ShareListFragment.this.getActivity(),false);
			}
			else
				ShowLogin(true);
		}
		return view;
	}

	/**
	 * Starts the login chain: GetUser answers in GetUserResult, which calls SetServerFacebookID,
	 * whose answer in SetServerIDResult finally hides the login panel.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if(session!=null && session.isOpened())
			FacebookFriendManager.GetUser(ShareListFragment.this.getActivity(),this);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private UiLifecycleHelper uiHelper;

	@Override
	public void onResume() {
		super.onResume();
		visible=true;
		uiHelper.onResume();
		// Rebuilding on resume makes the adapter counts match the managers' current data before
		// the list is shown again.
		RebuildList();
		Session session=Session.getActiveSession();
		// An open session also re-requests the user, so the login chain is run again on every
		// resume.
		if(session!=null && session.isOpened())
			FacebookFriendManager.GetUser(ShareListFragment.this.getActivity(),this);
	}



	@Override
	public void onPause() {
		super.onPause();
		visible=false;
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getActivity is null once the fragment is detached, so results arriving then are dropped.
		// Inside the check, an active session is assumed to exist.
		if(this.getActivity()!=null)
		{
			Session.getActiveSession().onActivityResult(this.getActivity(), requestCode, resultCode, data);
			// Every result goes to the session, but only the reauthorization request code is also
			// passed to the lifecycle helper.
			if (requestCode == REAUTH_ACTIVITY_CODE) {
				uiHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private static final int REAUTH_ACTIVITY_CODE = 100;

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ShareListManager.RemoveUpdateReceiver(this);
		FacebookFriendManager.RemoveUpdateReceiver(this);
	}

	boolean visible=false;
	/**
	 * The visibility switch is posted to the list view so it runs on the UI thread whatever thread
	 * calls it. If the view does not exist yet, nothing is posted and RebuildList does nothing
	 * either. Showing the list (show false) also refreshes the friends.
	 */
	private void ShowLogin(final boolean show)
	{
		if(listView!=null)
		{
			listView.post(new Runnable(){
				@Override
				public void run() {
					if(show)
					{
						listFriends=false;
						listView.setVisibility(View.GONE);
						facebookLoginLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						listFriends=true;
						FacebookFriendManager.RefreshFriends(ShareListFragment.this.getActivity(),true);
						listView.setVisibility(View.VISIBLE);
						facebookLoginLayout.setVisibility(View.GONE);
					}
				}
			});
		}
		RebuildList();
	}

	/**
	 * Create a Bundle with the title to display for this fragment.
	 */
	public static Bundle createBundle(String title)
	{
		Bundle args = new Bundle();
		args.putString(EXTRA_TITLE, title);		
		return args;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An empty outState gets one placeholder entry, so the bundle passed on is never empty.
		if (outState.isEmpty()) {
			outState.putString("WORKAROUND_FOR_BUG_19917_FRAGMENT_KEY", "WORKAROUND_FOR_BUG_19917_FRAGMENT_VALUE");
		}
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}


	/**
	 * The counts are recomputed inside the posted runnable, just before notifyDataSetChanged.
	 * getCount and getItem then read counts that match the data being redrawn. Nothing happens
	 * until the view and its adapter exist.
	 */
	void RebuildList()
	{
		CamLogger.Info("link list display update");
		if(listView!=null)
		{
			listView.post(new Runnable(){				
			public void run() {
				MyAdapter adapter=(MyAdapter)listView.getAdapter();
				if(adapter!=null)
				{
					ShareListManager.CountLinks();
					FacebookFriendManager.CountFriends();
					adapter.notifyDataSetChanged();
				}
			}});
		}
	}

	@Override
	public void LinkAddOrUpdate(LinkInfo linkInfo) {
		// A person who already has a link should not also appear as an invitable friend. As owner,
		// the viewer's Facebook ID is removed from the friend list; as viewer, the owner's ID is
		// removed. Links between other users only trigger a redraw.
		if(linkInfo.owner.equals(StoredPreferences.GetUserName()))
		{
			FacebookFriendManager.RemoveFriend(ShareListFragment.this.getActivity(), linkInfo.viewerfbID);
			RebuildList();
		}
		else if(linkInfo.viewer.equals(StoredPreferences.GetUserName()))
		{
			FacebookFriendManager.RemoveFriend(ShareListFragment.this.getActivity(), linkInfo.ownerfbID);
			RebuildList();
		}
		else
			RebuildList();
	}

	@Override
	public void LinkDelete(String owner, String viewer) {
		// The friend list is reloaded rather than patched for a single entry.
		FacebookFriendManager.RefreshFriends(ShareListFragment.this.getActivity(),true);
		RebuildList();
	}

	@Override
	public void AllLinkUpdate() {
		FacebookFriendManager.RefreshFriends(ShareListFragment.this.getActivity(),true);
		RebuildList();
	}

	@Override
	public void UpdatesLost() {
		FacebookFriendManager.RefreshFriends(ShareListFragment.this.getActivity(),true);
		RebuildList();
	}

	@Override
	public void FriendsUpdated() {
		RebuildList();
	}

	@Override
	public void SetServerIDResult(boolean alreadyRunning, boolean success) {
		if(!alreadyRunning&& success)
			ShowLogin(false);
	}

	@Override
	public void GetUserResult(boolean alreadyRunning, String result, String name) {
		// An empty user result is retried for as long as the session stays open. A non-empty
		// result is sent to the server together with the session's access token.
		if(!alreadyRunning)
		{
			if(result==null || result.trim().isEmpty())
			{
				Session session=Session.getActiveSession();
				if(session!=null && session.isOpened())
					FacebookFriendManager.GetUser(ShareListFragment.this.getActivity(), this);
			}
			else
			{
				Session session=Session.getActiveSession();
				if(session!=null && session.isOpened())
				{
					String token=session.getAccessToken();
					FacebookFriendManager.SetServerFacebookID(ShareListFragment.this.getActivity(), result, token,this);
				}
			}
		}
	}


	/**
	 * Maps list positions onto two sources: positions below the link count are links, the rest are
	 * friends. Example: with 3 links and 5 friends, getCount returns 8, and position 4 becomes
	 * friend index 4 - 3 = 1.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater layoutInflater;
		MyAdapter(Context c)
		{
			context=c;
			layoutInflater=LayoutInflater.from(context);
		}


		@Override
		public int getCount() {
			int linkCount=ShareListManager.GetLinkCount();
			int friendCount=FacebookFriendManager.GetFriendCount();
			return linkCount+friendCount;
		}

		@Override
		public Object getItem(int position) {
			int linkCount=ShareListManager.GetLinkCount();			
			if(position<linkCount)
			{
				return ShareListManager.GetAccountLinkByPosition(position);
			}
			else
			{
				return FacebookFriendManager.GetFriendByPosition(position-linkCount);
			}
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are the hashCode of the link or friend object at that position.
			int linkCount=ShareListManager.GetLinkCount();
			if(position<linkCount)
			{
				LinkInfo link=ShareListManager.GetAccountLinkByPosition(position);
				return link.hashCode();
			}
			else
			{
				FriendHolder friend=FacebookFriendManager.GetFriendByPosition(position-linkCount);
				return friend.hashCode();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View layoutView=null;
			try{
			int linkCount=ShareListManager.GetLinkCount();
			// Rows are recycled. A new row is inflated only when no old one is offered.
			if(convertView==null)
			{
				layoutView=new View(context);
				layoutView=layoutInflater.inflate(R.layout.linklistitem, null);
			}
			else
				layoutView=convertView;					    

			TextView stateTextView = (TextView) layoutView.findViewById(R.id.textViewLinkState);
			ImageButton ibaccept = (ImageButton) layoutView.findViewById(R.id.ImageButtonLinkAccept);
			ImageButton ibdelete = (ImageButton) layoutView.findViewById(R.id.imageButtonLinkDelete);
			ImageButton ibshareCamera = (ImageButton) layoutView.findViewById(R.id.imageButtonshareCamera);
			ImageButton buttonInvite = (ImageButton) layoutView.findViewById(R.id.imageButtonInvite);
			RelativeLayout layout=(RelativeLayout)layoutView.findViewById(R.id.roundedLayout);
			// A recycled row may have been a link row or a friend row before. Each branch
			// therefore resets the visibility of every control it does not set later.
			if(position<linkCount)
			{
				stateTextView.setVisibility(View.VISIBLE);
				buttonInvite.setVisibility(View.GONE);
				layout.setBackgroundResource(R.drawable.rounded_corners_white);
				layoutView=getLinkView(position,layoutView);
				
			}
			else
			{
				ibaccept.setVisibility(View.GONE);
				ibdelete.setVisibility(View.GONE);
				ibshareCamera.setVisibility(View.GONE);
				stateTextView.setVisibility(View.GONE);
				buttonInvite.setVisibility(View.VISIBLE);
				layout.setBackgroundResource(R.drawable.rounded_corners_grey);
				layoutView=this.getFriendView(position-linkCount,layoutView);
			}
			
		 }
		 catch(Exception ex)
		 {
			 CamLogger.Error("Error building share item");
			 CamLogger.Error(ex,true);
		 }
			return layoutView;
		}	
		
		
		/**
		 * position is already a friend index, since the caller has subtracted the link count. A
		 * null friend leaves the row's old contents unchanged.
		 */
		public View getFriendView(int position,View layoutView)
		{
			final FriendHolder friend=FacebookFriendManager.GetFriendByPosition(position);
			if(friend!=null)
			{
				SmartImageView thumb = (SmartImageView) layoutView.findViewById(R.id.linkViewThumb);					
				TextView tuser = (TextView) layoutView.findViewById(R.id.textViewLinkUserName);
				tuser.setText(friend.name);
				thumb.setImageUrl(friend.picLink);
				final ImageButton buttonInvite = (ImageButton) layoutView.findViewById(R.id.imageButtonInvite);
				
				Utility.AddFlashHandler(buttonInvite, false, Color.TRANSPARENT, Color.GREEN, 200);
				// The click handler captures this friend, so a recycled row always invites the
				// friend it currently shows.
				buttonInvite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShareApp(ShareListFragment.this.getActivity(),friend.id);
					}
				});
			}
			return layoutView;
		}
		
		/**
		 * Fills a link row from the side of the other person: an owner sees the viewer's name and
		 * thumbnail, a viewer sees the owner's. A null name becomes empty text. Returns null if an
		 * exception is thrown while binding.
		 */
		public View getLinkView(int position,View layoutView)
		{
			try{
			final LinkInfo link=ShareListManager.GetAccountLinkByPosition(position);
			if(link==null)
			{
				CamLogger.Error("Could not find link for link list");
			}
			else
			{	
				SmartImageView thumb = (SmartImageView) layoutView.findViewById(R.id.linkViewThumb);

				TextView tstate = (TextView) layoutView.findViewById(R.id.textViewLinkState);
				TextView tuser = (TextView) layoutView.findViewById(R.id.textViewLinkUserName);
				final ImageButton ibaccept = (ImageButton) layoutView.findViewById(R.id.ImageButtonLinkAccept);
				final ImageButton ibdelete = (ImageButton) layoutView.findViewById(R.id.imageButtonLinkDelete);
				final ImageButton ibshareCamera = (ImageButton) layoutView.findViewById(R.id.imageButtonshareCamera);
				final boolean isOwner=link.owner.equals(StoredPreferences.GetUserName());
				if(isOwner)
					thumb.setImageUrl(link.viewerThumbLink);
				else
					thumb.setImageUrl(link.ownerThumbLink);
				String uname;
				if(isOwner)
					uname=link.viewerName;
				else
					uname=link.ownerName;
				if(uname==null)
					tuser.setText("");
				else
					tuser.setText(uname);
				ibdelete.setVisibility(View.VISIBLE);
				Utility.AddFlashHandler(ibdelete, false, Color.TRANSPARENT, Color.RED, 200);
				// Three states: an accepted link offers camera sharing, a pending link owned by
				// the user shows a waiting note, and a pending link where the user is viewer
				// offers an accept button.
				if(link.accepted)
				{
					ibaccept.setVisibility(View.GONE);
					tstate.setVisibility(View.GONE);
					ibshareCamera.setVisibility(View.VISIBLE);
					Utility.AddFlashHandler(ibshareCamera, false, Color.TRANSPARENT, Color.GREEN, 200);
					ibshareCamera.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {														
							// The link and role are handed to LinkCamPermissionActivity through
							// its static SetViewer before the activity starts.
							LinkCamPermissionActivity.SetViewer(link, isOwner);
							Intent i = new Intent(ShareListFragment.this.getActivity(), LinkCamPermissionActivity.class);
							ShareListFragment.this.startActivity(i);
						}
					});
				}
				else
				{
					if(isOwner)
					{
						ibaccept.setVisibility(View.GONE);
						ibshareCamera.setVisibility(View.GONE);
						tstate.setVisibility(View.VISIBLE);
						tstate.setText("Waiting for accept");
					}
					else
					{
						ibaccept.setVisibility(View.VISIBLE);
						Utility.AddFlashHandler(ibaccept, false, Color.TRANSPARENT, Color.GREEN, 200);
						ibshareCamera.setVisibility(View.GONE);
						tstate.setVisibility(View.GONE);
						ibaccept.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// This branch is reached only when isOwner is false, so the
								// owner's name is what gets passed.
								if(isOwner)
									AcceptLinkClick(link.viewer);
								else
									AcceptLinkClick(link.owner);

							}

						});
					}
				}
				// Delete always names the other party of the link, as chosen by isOwner.
				ibdelete.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(isOwner)
							DeleteLinkClick(link.viewer);
						else
							DeleteLinkClick(link.owner);
					}
				});
			}
			}
			catch(Exception ex)
			{
				layoutView=null;
				CamLogger.Error("Error building share item");
				 CamLogger.Error(ex,true);
			}
			return layoutView;
		}

		/**
		 * The blocking web call runs on a new thread. Each of up to 30 passes sleeps 3 seconds
		 * before the next if the user name check fails, the response is null, or the server
		 * reports failure. A failure is handed to HandleErrorResponse first. Worst case is about
		 * 90 seconds of sleeping before the thread gives up with no notice.
		 */
		private void DeleteLinkClick(final String viewer)
		{
			Thread t=new Thread(new Runnable(){
				public void run() {
					for(int i=0;i<30;i++)
					{
						if(!StoredPreferences.CheckUserName())
						{
							Utility.Sleep(3000);
							continue;
						}
						// A fresh cancel object is made on every pass and is not kept anywhere
						// else.
						Object cancelObject=new Object();
						//let this go in the current thread.
						WebResponse wr=WebClient.DeleteLink(StoredPreferences.GetUserName(),
								StoredPreferences.GetUserToken(),viewer,cancelObject);
						if(wr==null)
						{
							Utility.Sleep(3000);
							continue;
						}
						if(wr.success)
						{
							// After a delete, the friend list is reloaded because the removed
							// person's entry may need to come back.
							FacebookFriendManager.RefreshFriends(ShareListFragment.this.getActivity(),true);
							RebuildList();
							break;
						}
						AccountController.HandleErrorResponse(null, context, wr);
						Utility.Sleep(3000);				
					}
				}
			});
			t.start();
		}

		/**
		 * Uses the same retry loop as DeleteLinkClick. Success only redraws, because accepting
		 * keeps the link in the list.
		 */
		private void AcceptLinkClick(final String viewer)
		{
			Thread t=new Thread(new Runnable(){
				public void run() {
					for(int i=0;i<30;i++)
					{
						if(!StoredPreferences.CheckUserName())
						{
							Utility.Sleep(3000);
							continue;
						}
						Object cancelObject=new Object();
						//let this go in the current thread.
						WebResponse wr=WebClient.AcceptLink(StoredPreferences.GetUserName(),
								StoredPreferences.GetUserToken(),viewer,cancelObject);
						if(wr==null)
						{
							Utility.Sleep(3000);
							continue;
						}
						if(wr.success)
						{
							RebuildList();
							break;
						}
						AccountController.HandleErrorResponse(null, context, wr);
						Utility.Sleep(3000);				
					}
				}
			});
			t.start();
		}

		/**
		 * Creates a Facebook link for one friend using the same retry loop. It also waits for an
		 * open session with a non-blank access token, and reads a fresh token on each pass.
		 */
		private void ShareApp(final Activity activity,final String friendID)
		{
			Thread t=new Thread(new Runnable(){
				public void run() {
					for(int i=0;i<30;i++)
					{
						Session session=Session.getActiveSession();
						if(session==null || !session.isOpened())
						{
							Utility.Sleep(3000);
							continue;
						}
						String fbToken=session.getAccessToken();
						if(fbToken==null || fbToken.trim().isEmpty())
						{
							Utility.Sleep(3000);
							continue;
						}
						if(!StoredPreferences.CheckUserName())
						{
							Utility.Sleep(3000);
							continue;
						}
						Object cancelObject=new Object();
						//let this go in the current thread.
						WebResponse wr=WebClient.CreateFacebookLink(
								StoredPreferences.GetUserName(),
								StoredPreferences.GetUserToken(),
								fbToken,
								new String[]{friendID},
								cancelObject);
						if(wr==null)
						{
							Utility.Sleep(3000);
							continue;
						}
						if(wr.success)
						{
							// A successful invite removes the friend from the invite part of the
							// list at once.
							FacebookFriendManager.RemoveFriend(ShareListFragment.this.getActivity(), friendID);
							RebuildList();
							break;
						}
						// Errors here are reported against the fragment's activity rather than the
						// adapter's stored context.
						AccountController.HandleErrorResponse(null, ShareListFragment.this.getActivity(), wr);
						Utility.Sleep(3000);				
					}
				}
			});
			t.start();
		}
	}

}
