/*
 * Shows one phone number's contact name, photo and call-history entries in a bottom sheet, and
 * hands a chosen number back to the hosting activity. The number comes from the newInstance
 * arguments or from saved state. onActivityCreated passes it to setContact, which builds a
 * PhoneLookup URI and reads name and photo from the contacts provider. It then loads call-log rows
 * through CallLogHelper into callLogDetailList and binds them to a ListView. Every step writes
 * into detailView, so setupDialog must have inflated it first. Tapping a row or the call button
 * sends a number to the listener captured in onAttach and dismisses the sheet.
 */
package com.prirara.zeo.ui.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.ui.calllog.CallLogDetailPojo;
import com.prirara.zeo.ui.calllog.CallLogDetailsAdapter;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryDetailFragment extends BottomSheetDialogFragment {////

    /**
     * Bundle key used both for the newInstance argument and for saved instance state, so both
     * creation paths read the number the same way.
     */
    public static final String CONTACT_NO = "com.prirara.zeo.ui.Fragment.CONTACT_NO";
    public BottomSheetDialog bottomSheetDialog;

    public OnContactsInteractionListener mOnContactSelectedListener;
    public CallLogDetailsAdapter detailAdapter;
    public CallLogHelper callLogHelper;
    /**
     * Only appended to, in getChildCallLogs, and never cleared here, so a second setContact on the
     * same instance adds its rows after the existing ones.
     */
    public final ArrayList<CallLogDetailPojo> callLogDetailList = new ArrayList<>();
    public View detailView;
    /**
     * Shared state: getChildCallLogs uses it for the row being built, and a row tap replaces it
     * with the tapped entry.
     */
    public CallLogDetailPojo selectedDetailPojo = null;
    public ListView phoneListView;
    public Uri mContactUri;
    public String mContactNo;
    /**
     * Attached to the sheet's behaviour in setupDialog.
     */
    public BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {

            // Close the dialog once the sheet is swiped away
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // Dismissing here removes the dialog and fragment, so a swiped-away sheet does not
                // leave an invisible dialog behind.
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public CallHistoryDetailFragment() {
    }

    /**
     * The number stored here is read back in onActivityCreated when there is no saved state.
     */
    public static CallHistoryDetailFragment newInstance(String contactNo) {
        CallHistoryDetailFragment fragment = new CallHistoryDetailFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_NO, contactNo);//// pass the contact number

        fragment.setArguments(args);

        return fragment;
    }



    /**
     * A new adapter is built over callLogDetailList on each call, and getChildCallLogs fills the
     * list beforehand, so the first bind already shows every loaded row.
     */
    private void setCalllogDetails(){//// create list view and set adapter..

        detailAdapter = new CallLogDetailsAdapter(getActivity(), callLogDetailList);
        phoneListView = (ListView) detailView.findViewById(R.id.callhistory_detail_phone_list);

        phoneListView.setAdapter(detailAdapter);
        detailAdapter.notifyDataSetChanged();

        phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on CallLogDetailsAdapter returning CallLogDetailPojo items from
                // its positions.
                selectedDetailPojo = (CallLogDetailPojo) phoneListView.getItemAtPosition(position);
                String callNumber = selectedDetailPojo.getContactNo();

                try {
                    // The listener is only set when the host is an Activity; if it is null, the
                    // exception is caught before dismiss and the sheet stays open.
                    mOnContactSelectedListener.onHistoryContactSelected(callNumber);
                    dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * A null name, as when PhoneLookup finds no contact, is passed straight to the toolbar title.
     */
    private void setContactName(String displayNameStr) {//// Set the name of the contact! fill the data to view..
        // Set the Display Name to the Collapsing toolbar layout title
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) detailView.findViewById(R.id.callhistory_toolbar_layout);
        if (collapsingToolbar != null) {
            collapsingToolbar.setTitle(displayNameStr);
        }
    }

    /**
     * A null or empty URI leaves the layout's default image in place, and so does any failure
     * while decoding, because the catch swallows it.
     */
    private void setContactImage(String photoStr) {//// Set the image of the contact! fill the data to view..
        try {
            // If there is a photo for the contact, show it in the detail image view
            if (photoStr != null && !photoStr.equals("")) {
                ImageView contactPhoto = (ImageView) detailView.findViewById(R.id.callhistory_detail_image);
                contactPhoto.setImageBitmap(MediaStore.Images.Media.getBitmap(
                        getActivity().getContentResolver(),
                        Uri.parse(photoStr)));

            }
        } catch (Exception e) {

        }
    }

    /**
     * Only the first PhoneLookup row is used. With no match, name and photo stay null, but the
     * call logs are still loaded, so unknown numbers still show their history.
     */
    private void getContactDetails() { //// looks up the contact details from the contacts provider..

        // If the activity is null, returns..
        if (getActivity() == null) {
            return;
        }

        // Initializes contact data
        String id = null;
        String displayName = null;
        String photoUri = null;

            // A null projection returns all columns, which include the _ID, DISPLAY_NAME and
            // PHOTO_URI read below.
            Cursor cursor = getActivity().getContentResolver().query(mContactUri, null, null, null, null);
            if (cursor == null) {
                // Returning here also skips the call-log load, so the list stays empty when the
                // provider gives no cursor.
                return;
            }
            // Attempts to move the query result to the first row
            if (cursor.moveToFirst()) {

                // Gets the _ID column index
                int idColumn = cursor.getColumnIndex(Contacts._ID);
                // Gets the contact's _ID
                id = cursor.getString(idColumn);

                // Gets the display name index
                int displayNameColumn = cursor.getColumnIndex(
                        Contacts.DISPLAY_NAME);

                // Gets the contact's display name
                displayName = cursor.getString(displayNameColumn);

                // Gets the photo URI column index
                int photoColumn = cursor.getColumnIndex(
                        Contacts.PHOTO_URI);

                // Gets the photo URI
                photoUri = cursor.getString(photoColumn);
            }

        // Sets the name
        setContactName(displayName);

        // Sets the imagew
        setContactImage(photoUri);

        // Runs after name and photo are set and before the contacts cursor is closed.
        getChildCallLogs(mContactNo);////

        // Closes the cursor
        if (!cursor.isClosed())
            cursor.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String contactNo = null;

        // On first creation the number comes from the arguments; after recreation it comes from
        // the value written in onSaveInstanceState.
        if (savedInstanceState == null)
            contactNo = (getArguments() == null) ? null : getArguments().getString(CONTACT_NO);
        else
            contactNo = savedInstanceState.getString(CONTACT_NO);

        setContact(contactNo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // read back by onActivityCreated when the sheet is recreated
        outState.putString(CONTACT_NO, mContactNo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is checked, so any other context leaves mOnContactSelectedListener
        // null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mOnContactSelectedListener = (OnContactsInteractionListener) activity;////
            } catch (ClassCastException e) {
                // Rethrown with the host's name so a host that lacks the interface fails at attach
                // time rather than at the first tap.
                throw new ClassCastException(activity.toString()
                        + " must implement OnContactsInteractionListener");
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog.
        bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Expand on show.
        bottomSheetDialog.setOnShowListener((DialogInterface dialog) -> {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                        .findViewById(com.prirara.zeo.R.id.design_bottom_sheet);

                // design_bottom_sheet is the frame the material dialog wraps the content in;
                // setting it expanded on show makes the sheet open fully instead of at its peek
                // height.
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return bottomSheetDialog;
    }

    /**
     * Sets the contact number, builds its phone lookup URI and loads the contact's details.
     *
     * @param contactNo The phone number of the contact.
     */
    public void setContact(String contactNo) {////
        // Uri.encode keeps the number as one path segment; for example "+1 555" becomes
        // "%2B1%20555".
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNo));

        mContactNo = contactNo;
        mContactUri = lookupUri;

        getContactDetails();////
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Inflated without a parent; setContentView then places it inside the dialog's
        // bottom-sheet frame.
        detailView = View.inflate(getContext(), R.layout.calllog_detail_sheet, null);
        dialog.setContentView(detailView);


        // The parent is that bottom-sheet frame inside the CoordinatorLayout, so its layout params
        // carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) detailView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // The call button sends the sheet's own number, not the number of a selected row.
        FloatingActionButton fab = (FloatingActionButton) detailView.findViewById(R.id.fab_call_history);////
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mOnContactSelectedListener.onHistoryContactSelected(mContactNo);////
                    dismiss();
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Each row maps contact_id to the number, plus contactName, totalTime and a formatted time. A
     * missing column or bad value throws inside the inner try, which skips only that row. The time
     * uses a 12-hour clock with an AM/PM marker in the device's default zone and locale.
     */
    public void getChildCallLogs(final String contactNo) {////
        callLogHelper = new CallLogHelper(getActivity());////
        Cursor cursor = callLogHelper.getChildCallLogList(contactNo);////
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    try {
                        selectedDetailPojo = new CallLogDetailPojo();

                        selectedDetailPojo.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));//// load from callhistory table..
                        selectedDetailPojo.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
                        selectedDetailPojo.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));//// formatted spoke time

                        long timeMillis = cursor.getLong(cursor.getColumnIndex("time"));

                        // Format for the date displayed
                        Format formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        String calledtime = formatter.format(new Date(timeMillis));
                        selectedDetailPojo.setTime(calledtime);//// local time

                        callLogDetailList.add(selectedDetailPojo);

                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());////
            }
        } catch (SQLiteException e) {
        } finally {
            // Closed in finally, so the cursor is released even when the query or a row throws.
            if (cursor != null) cursor.close();
        }
        // The list is bound even when no rows were read, which leaves an empty ListView.
        setCalllogDetails();////

    }


}
