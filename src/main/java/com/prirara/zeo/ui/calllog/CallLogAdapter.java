package com.prirara.zeo.ui.calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.ui.Fragment.CallHistoryDetailFragment;
import com.prirara.zeo.ui.interfaces.OnContactsInteractionListener;

import java.util.ArrayList;

/**
 * The history rows, one per number. Works on the caller's list itself, so rows the caller adds or
 * clears show after notifyDataSetChanged.
 */
public class CallLogAdapter extends ArrayAdapter<CallLogPojo> {

    /**
     * The history screen. It hosts the detail sheet, which hands its number back through it.
     */
    public OnContactsInteractionListener mOnContactSelectedListener;

    public CallLogAdapter(Context context, ArrayList<CallLogPojo> logList, OnContactsInteractionListener listener) {
        super(context, R.layout.calllog_row, logList);
        mOnContactSelectedListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.calllog_row, parent, false);
        final CallLogPojo log = getItem(position);

        ((TextView) row.findViewById(R.id.calllog_name)).setText(log.getContactName());
        ((TextView) row.findViewById(R.id.calllog_number)).setText(log.getContactNo());
        ((TextView) row.findViewById(R.id.calllog_times)).setText("(" + log.getNoOfTimes() + ")");
        ((TextView) row.findViewById(R.id.calllog_time)).setText(log.getTime());
        ((TextView) row.findViewById(R.id.calllog_total_time)).setText(log.getSpokenTime());

        // The detail control opens the number's sheet over the history screen; the rest of the
        // row keeps the list's item click.
        row.findViewById(R.id.calllog_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallHistoryDetailFragment.newInstance(log.getContactNo()).show(
                        ((FragmentActivity) mOnContactSelectedListener).getSupportFragmentManager(), "callHistoryDetail");
            }
        });
        return row;
    }
}
