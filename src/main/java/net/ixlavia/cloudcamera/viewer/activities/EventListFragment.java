/*
 * Shows the camera events held by EventsListWrapper as a list of rows, with an empty-state layout
 * when there are none. The fragment builds the view, attaches MyAdapter, initialises the wrapper
 * and registers itself as the wrapper's event callback. Added, deleted or total-refresh callbacks
 * rebuild the whole list through RefreshAllEvents, while updated or viewed callbacks re-bind just
 * one visible row through MyAdapter.RefreshEvent. Both kinds of refresh are posted to the ListView
 * so they run on the UI thread. Rows read events by position straight from the wrapper, send
 * delete and viewed flags to EventSync, and open EventViewActivity when tapped.
 */
package net.ixlavia.cloudcamera.viewer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.UUID;

import net.ixlavia.cloudcamera.R;
import net.ixlavia.cloudcamera.shared.CamEvent;
import net.ixlavia.cloudcamera.shared.CamLogger;
import net.ixlavia.cloudcamera.shared.NativeJpegView;
import net.ixlavia.cloudcamera.shared.Utility;
import net.ixlavia.cloudcamera.viewer.cameras.CamInfo;
import net.ixlavia.cloudcamera.viewer.cameras.CameraListManager;
import net.ixlavia.cloudcamera.viewer.events.EventChangeCallback;
import net.ixlavia.cloudcamera.viewer.events.EventSync;
import net.ixlavia.cloudcamera.viewer.events.EventsListWrapper;
import net.ixlavia.cloudcamera.viewer.images.ImageDBManager;

public class EventListFragment extends Fragment implements EventChangeCallback {

    public static final String EXTRA_TITLE = "title";
    /**
     * Static reference that onCreateView sets to the instance whose view was created most
     * recently.
     */
    static EventListFragment mThis = null;
    TextView helpTextView;
    RelativeLayout noEventLayout;
    ListView listView = null;
    /**
     * Created in onCreateView, so EventUpdated and EventViewed depend on the view having been
     * built before they are called.
     */
    MyAdapter adapter = null;
    boolean activeView = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mThis = this;
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        listView = (ListView) view.findViewById(R.id.listViewEvents);
        noEventLayout = (RelativeLayout) view.findViewById(R.id.layoutNoEvents);
        // Stays hidden until the first refresh decides whether the list or this empty-state layout
        // is shown.
        noEventLayout.setVisibility(View.GONE);

        helpTextView = (TextView) view.findViewById(R.id.textViewHelpText);
        // LinkMovementMethod makes links inside the help text respond to taps.
        helpTextView.setMovementMethod(LinkMovementMethod.getInstance());

        adapter = new MyAdapter(getActivity());
        listView.setAdapter(adapter);

        UpdateCacheSize();

        // The wrapper is initialised with the activity before this fragment is registered for its
        // callbacks, and both happen after listView and adapter exist.
        EventsListWrapper.Init(getActivity());
        EventsListWrapper.SetEventCallback(this);

        return view;
    }

    /**
     * Packs a title under EXTRA_TITLE, for use as fragment arguments; this class never reads it
     * back.
     */
    public static Bundle createBundle(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TITLE, title);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fixed key/value pair is added only when nothing else has been stored, so the saved
        // state is never empty.
        if (outState.isEmpty()) {
            outState.putString("WORKAROUND_FOR_BUG_19917_FRAGMENT_KEY", "WORKAROUND_FOR_BUG_19917_FRAGMENT_VALUE");
        }
        super.onSaveInstanceState(outState);
    }

    private void UpdateCacheSize() {
    }

    /**
     * Does nothing until onCreateView has set listView. The posted runnable chooses between the
     * list and the empty layout from CountEvents, then calls notifyDataSetChanged so every row is
     * rebuilt from the wrapper.
     */
    public void RefreshAllEvents() {
        CamLogger.Info("event list update");
        this.UpdateCacheSize();
        if (this.listView != null) {
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    MyAdapter adapter = (MyAdapter) listView.getAdapter();
                    if (adapter != null) {
                        if (EventsListWrapper.CountEvents() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            noEventLayout.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            noEventLayout.setVisibility(View.VISIBLE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume rebuilds the list from the wrapper's current contents.
        this.RefreshAllEvents();
    }

    public void SetActiveView(boolean isActiveView) {
        activeView = isActiveView;
    }

    @Override
    public void EventDeleted(long camID, UUID eventID) {
        this.RefreshAllEvents();
    }

    @Override
    public void EventAdded(UUID eventID) {
        this.RefreshAllEvents();
    }

    @Override
    public void EventUpdated(UUID eventID) {
        // Re-binds only the matching row, and only if it is on screen. Passing false means an
        // event outside the visible range causes no full refresh.
        adapter.RefreshEvent(eventID, false);
    }

    @Override
    public void TotalEventRefreshNeeded() {
        this.RefreshAllEvents();
    }

    @Override
    public void EventViewed(UUID eventID) {
        adapter.RefreshEvent(eventID, false);
    }

    /**
     * Holds no copy of the data. Count and items come straight from EventsListWrapper by position,
     * so the wrapper's order is the list order.
     */
    public class MyAdapter extends BaseAdapter {
        Bitmap noThumbIcon = null;
        private Context context;
        private LayoutInflater layoutInflater;


        /**
         * The Constructor
         */
        MyAdapter(Context c) {
            this.context = c;
            this.layoutInflater = LayoutInflater.from(this.context);
            // Decoded once per adapter and reused as the thumbnail for every event that has none.
            noThumbIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.logo);
        }

        /**
         * @return the number of events
         */
        public int getCount() {
            return (int) EventsListWrapper.GetEventCount();
        }

        /**
         * @param position the position
         * @return the event at the position
         */
        public Object getItem(int position) {
            return EventsListWrapper.GetEvent(position);
        }

        /**
         * @param position get the id
         * @return id
         */
        public long getItemId(int position) {
            // The id is just the position. The event UUID is kept as the row view's tag instead.
            return position;
        }

        /**
         * Create the view
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = null;
            try {
                // Recycled rows are reused, and a row is inflated only when the ListView offers
                // none.
                if (convertView == null) {
                    listItem = new View(this.context);
                    listItem = this.layoutInflater.inflate(R.layout.eventlistitem, null);

                } else {
                    listItem = convertView;
                }

                final CamEvent event = EventsListWrapper.GetEvent(position);
                // With no event at this position the row is returned as inflated or recycled,
                // without new content.
                if (event == null) {
                    CamLogger.Error("Event not found for position " + position);
                } else {

                    listItem.setTag(event.eventID);

                    NativeJpegView thumbView = (NativeJpegView) listItem.findViewById(R.id.eventViewThumb);
                    try {
                        // A JPEG thumbnail is used only when the flag is set and the bytes are
                        // present. Its orientation is passed with 90 added, so a stored 0 is sent
                        // as 90. In every other case the logo bitmap is shown.
                        if (event.hasThumbnail && event.thumbnail != null)
                            thumbView.SetJpeg(event.thumbnail, event.thumbOrientation + 90, true);
                        else
                            thumbView.SetBitmap(noThumbIcon, 1, true);
                    } catch (Exception e) {
                        // Thumbnail failures are logged and swallowed, so the rest of the row is
                        // still filled in.
                        CamLogger.Error(e, true);
                    }

                    TextView textViewCamName = (TextView) listItem.findViewById(R.id.textViewEventCamName);
                    textViewCamName.setText(CameraListManager.GetCameraName(event.deviceID));

                    TextView textViewTime = (TextView) listItem.findViewById(R.id.textViewEventTime);
                    if (textViewTime != null) {
                        if (event != null)
                            textViewTime.setText(event.GetTriggerLocalTimeString(EventListFragment.this.getActivity().getApplicationContext()));
                    }

                    TextView textViewDate = (TextView) listItem.findViewById(R.id.textViewEventDate);
                    textViewDate.setText(event.GetTriggerLocalDateString(EventListFragment.this.getActivity().getApplicationContext()));

                    final ProgressBar downSpinner = (ProgressBar) listItem.findViewById(R.id.progressBarDownloading);
                    // The spinner is hidden only when the event is marked downloaded and the image
                    // database also reports its images as downloaded. If either check is false,
                    // the spinner shows.
                    if (event.downloaded && ImageDBManager.AreEventImagesDownloaded(event.eventID))
                        downSpinner.setVisibility(View.GONE);
                    else
                        downSpinner.setVisibility(View.VISIBLE);

                    final ImageButton deleteButton = (ImageButton) listItem.findViewById(R.id.imageButtonEventDelete);
                    final ImageButton unreadButton = (ImageButton) listItem.findViewById(R.id.imageButtonUnread);
                    final RelativeLayout roundedLayout = (RelativeLayout) listItem.findViewById(R.id.roundedLayout);
                    // Either viewed flag gives the read style: normal name and grey background.
                    // Unread rows get a bold name, a white background and a flashing unread
                    // button.
                    if (event.userViewed || event.viewed) {
                        textViewCamName.setTypeface(null, Typeface.NORMAL);
                        roundedLayout.setBackgroundResource(R.drawable.rounded_corners_grey);
                        unreadButton.setVisibility(View.GONE);
                    } else {
                        textViewCamName.setTypeface(null, Typeface.BOLD);
                        roundedLayout.setBackgroundResource(R.drawable.rounded_corners_white);
                        Utility.AddFlashHandler(unreadButton, false, Color.TRANSPARENT, 0xFF88FF00, 200);
                        unreadButton.setVisibility(View.VISIBLE);
                    }

                    CamInfo camInfo = CameraListManager.GetCamInfo(event.deviceID);
                    // Delete is offered only when camera info exists for the device and allows
                    // settings changes. Without camera info the button is hidden.
                    if (camInfo != null && camInfo.CanChangeSettings()) {
                        Utility.AddFlashHandler(deleteButton, false, Color.TRANSPARENT, Color.RED, 200);
                        deleteButton.setVisibility(View.VISIBLE);
                    } else
                        deleteButton.setVisibility(View.GONE);

                    // Listeners are set again on every bind and capture this row's final event, so
                    // a recycled row never acts on the event it showed before.
                    thumbView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAdapter.this.GotoEventView(event.eventID);
                        }
                    });
                    textViewCamName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAdapter.this.GotoEventView(event.eventID);
                        }
                    });
                    textViewTime.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAdapter.this.GotoEventView(event.eventID);
                        }
                    });
                    textViewDate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAdapter.this.GotoEventView(event.eventID);
                        }
                    });
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAdapter.this.DeleteEvent(event.deviceID, event.eventID);
                        }
                    });
                    unreadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MyAdapter.this.MarkEventViewed(event.eventID);
                        }
                    });
                }

            } catch (Exception e) {
                // Any failure while binding is logged, and the row is still returned. It may be
                // partly bound, or null if inflation itself failed.
                CamLogger.Error("Error building event item");
                CamLogger.Error(e, true);
            }
            return listItem;
        }

        private void GotoEventView(UUID eventID) {
            // The event is flagged as viewed before navigation. An existing EventViewActivity
            // instance is told the event directly, and the event id is also passed as a string
            // extra on the new intent.
            this.MarkEventViewed(eventID);
            if (EventViewActivity.mThis != null)
                EventViewActivity.mThis.SetEvent(eventID);
            Intent i = new Intent(EventListFragment.this.getActivity(), EventViewActivity.class).putExtra("eventID", eventID.toString());
            startActivity(i);
        }

        /**
         * Only rows between the first and last visible positions are searched. A match is re-bound
         * in place by calling getView with its existing child view. The child index is the
         * position minus firstVis, so with firstVis 10 an event at position 12 is child 2.
         */
        public void RefreshEvent(final UUID eventID, final boolean refreshAllIfNotFound) {
            if (listView != null) {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // can't support more refresh than current screen is looking at
                        boolean found = false;
                        final int firstVis = listView.getFirstVisiblePosition();
                        final int lastVis = listView.getLastVisiblePosition();
                        for (int i = firstVis; i <= lastVis; ++i) {
                            final CamEvent event = (CamEvent) listView.getItemAtPosition(i);
                            if (event != null && event.eventID.equals(eventID)) {
                                final View view = listView.getChildAt(i - firstVis);
                                if (view != null)
                                    listView.getAdapter().getView(i, view, listView);
                                found = true;
                                break;
                            }
                        }

                        // A full notifyDataSetChanged runs only when the event was not on screen
                        // and the caller asked for that fallback.
                        if (!found && refreshAllIfNotFound) {
                            EventsListWrapper.CountEvents();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        private void DeleteEvent(Long camID, UUID eventID) {
            // Only raises the delete flag. The row leaves the list when a refresh runs, for
            // example after the EventDeleted callback.
            EventSync.FlagDeleteEvent(camID, eventID);
        }

        private void MarkEventViewed(UUID eventID) {
            // Only raises the viewed flag. The row's style changes when it is re-bound, for
            // example after the EventViewed callback.
            EventSync.FlagViewedEvent(eventID);
        }

    }

}
