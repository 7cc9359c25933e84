/*
 * An activity that lists aggregated call-history entries from CallLogHelper and returns a picked
 * number to its caller through setResult with the "result" extra. onCreate registers the instance
 * in SettingsActivity.callogFragment, fills logList from the master query and binds it through
 * CallLogAdapter. Scrolling to the end asks for more rows while the stored count exceeds what is
 * shown. The activity also passes itself to the adapter as OnContactsInteractionListener, so
 * numbers chosen that way take the same result path. The clear-all action empties both the list
 * and the stored logs.
 */
package com.prirara.zeo.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.ui.MainActivity;
import com.prirara.zeo.ui.calllog.CallLogAdapter;
import com.prirara.zeo.ui.calllog.CallLogPojo;
import com.prirara.zeo.ui.calllog.ChildCallLogAdapter;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.ui.interfaces.ICallHistoryFragment;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallHistoryFragment extends AppCompatActivity implements ICallHistoryFragment, OnContactsInteractionListener {

    //// call history listview
    public ListView listView;//// define view object to create listview

    public CallLogHelper callLogHelper;//// define callHistoryHelper object to create listview

    //// for call logs listview
    public CallLogAdapter callLogAdapter;//// define callLogAdapter object to set adapter

    /**
     * Static, so it is shared across instances; onDestroy clears it.
     */
    public static ArrayList deletingLogs = new ArrayList();////
    /**
     * logList is the list bound to the ListView.
     */
    public final ArrayList<CallLogPojo> logList = new ArrayList();
    /**
     * childLogList is filled by getChildCallLogs and is not bound to any view in this class.
     */
    public final ArrayList<CallLogPojo> childLogList = new ArrayList();
    public OnContactsInteractionListener mOnContactSelectedListener;////

    //// for refresh call logs listview
    public CallLogPojo selectedLog = null;////

    /**
     * offset grows by pageSize on each scroll-triggered load, and maxOffset is the largest row
     * count that still allows another load.
     */
    public long offset = 0;
    public long pageSize = 10;
    public int maxOffset = 30;
    public int totalCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listview);

        // A static reference to this instance; onDestroy clears it only if it still points here,
        // so a newer instance's registration is kept.
        SettingsActivity.callogFragment = this;

        listView = (ListView) findViewById(R.id.list_view);//// set listview id
        // Uses the static MainActivity.mainActivity, which must be set before this activity
        // starts.
        callLogHelper = new CallLogHelper(MainActivity.mainActivity);//// set callLogHelper context
        // logList is filled before the adapter is created, so the adapter's first bind already
        // shows these rows.
        getMasterCallLogs(offset);////

        View emptyView = findViewById(R.id.empty);//// set emptyView id
        listView.setEmptyView(emptyView);
        //// Applying border between each item in listview
        listView.setDivider(new ColorDrawable(MainActivity.mainActivity.getApplicationContext().getResources().getColor(R.color.barLightColor)));
        listView.setDividerHeight(1);

        mOnContactSelectedListener = this;// hosts the detail sheet that a row's detail control opens
        callLogAdapter = new CallLogAdapter(MainActivity.mainActivity, logList, mOnContactSelectedListener);//// call log adapter
        ChildCallLogAdapter detailAdapter = new ChildCallLogAdapter(MainActivity.mainActivity, logList);//// call log details adapter

        listView.setAdapter(callLogAdapter);
        listView.setCacheColorHint(Color.rgb(36, 33, 32));

        //call log item click event

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedLog = (CallLogPojo) listView.getItemAtPosition(position);
                String callNumber = selectedLog.getContactNo();

                try {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", callNumber);
                    // The caller reads the number from the "result" extra when it gets RESULT_OK.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                }
            }
        });

        //// On scroll listener for call logs
        totalCount = callLogHelper.getCallLogListCount();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int first, int count, int total) {

                // For example, with totalCount 25, total 10, first 3 and count 7: 3+7 ≥ 10 and 10
                // ≤ 30, so offset becomes 10 and another load runs. Once more than 30 rows are
                // shown, loading stops.
                if (totalCount > total) {//// for more list..

                    if ((first + count) >= total) {
                        if (total <= maxOffset) {

                            offset = offset + pageSize;
                            getMasterCallLogs(offset);//// get master call logs..
                            // Needed so the ListView picks up the rows appended to logList.
                            callLogAdapter.notifyDataSetChanged();//// to reflect the change in view..
                        }
                    }
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {// inflate the action menu items
        getMenuInflater().inflate(R.menu.callhistory_menu, menu);//// inflates menu items listed

        return true;
    }

    @Override////
    public void onDestroy() {

        // Clearing the static list here keeps entries from outliving this activity.
        deletingLogs.clear();
        if (SettingsActivity.callogFragment == this)
            SettingsActivity.callogFragment = null;

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The in-memory list, then the stored rows, are cleared; the refresh then shows the
            // empty view.
            case R.id.action_clear_all:
                logList.clear();
                callLogHelper.deleteContacts();
                callLogAdapter.notifyDataSetChanged();

                return true;

            case android.R.id.home:
                // The toolbar's home arrow behaves like Back.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Required by ICallHistoryFragment and does nothing here.
     */
    @Override
    public void reloadCalllog() {
    }

    /**
     * A number picked in the detail sheet goes back to the dialer like a tapped row.
     */
    @Override
    public void onHistoryContactSelected(String contactNo) {
        // Uses the same result path as a tapped row, so the caller handles both alike.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", contactNo);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * loadMasterCallLogs appends to logList rather than replacing it.
     */
    public void getMasterCallLogs(final long offset) {////
        Cursor cursor = callLogHelper.getCallLogList(1);////

        loadMasterCallLogs(cursor);////

    }

    public void showChildCallLogs(final String contactNo) {//// child call logs of the parent..
    }

    public void getChildCallLogs(String contactNo) {////
        // Cleared first, so the list holds only the rows of the latest number.
        childLogList.clear();
        Cursor cursor = callLogHelper.getChildCallLogList(contactNo);////
        try {
            if (cursor != null && cursor.moveToFirst()) {//// for less list..

                do {
                    try {
                        selectedLog = new CallLogPojo();

                        selectedLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));//// load from callhistory table..
                        selectedLog.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
                        selectedLog.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));//// formatted spoke time

                        long timeMillis = cursor.getLong(cursor.getColumnIndex("time"));

                        Format formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        String calledtime = formatter.format(new Date(timeMillis));
                        selectedLog.setTime(calledtime);//// local time

                        childLogList.add(selectedLog);

                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());////
            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Each row maps contact_id, flag as the contact type, noOfTimes, contactName, totalTime and
     * lastCalledTime into a CallLogPojo appended to logList. A row that throws prints its trace
     * and is skipped, and the cursor is closed in finally.
     */
    public void loadMasterCallLogs(Cursor cursor) {////

        try {
            if (cursor != null && cursor.moveToFirst()) {//// for more list..

                do {
                    try {
                        selectedLog = new CallLogPojo();

                        selectedLog.setContactNo(cursor.getString(cursor.getColumnIndex("contact_id")));//// load from callhistory table..
                        selectedLog.setContactType(String.valueOf(cursor.getInt(cursor.getColumnIndex("flag"))));
                        selectedLog.setNoOfTimes(String.valueOf(cursor.getInt(cursor.getColumnIndex("noOfTimes"))));
                        selectedLog.setContactName(cursor.getString(cursor.getColumnIndex("contactName")));
                        selectedLog.setSpokenTime(cursor.getString(cursor.getColumnIndex("totalTime")));//// formatted spoke time

                        long lastCalledTime = cursor.getLong(cursor.getColumnIndex("lastCalledTime"));

                        Format formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                        String calledtime = formatter.format(new Date(lastCalledTime));
                        selectedLog.setTime(calledtime);//// local time of last called time..

                        logList.add(selectedLog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
