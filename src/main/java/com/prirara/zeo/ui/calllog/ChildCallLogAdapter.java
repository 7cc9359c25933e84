/*
 * Array adapter over the caller's list of call rows. It inflates calllog_detail_row and fills the
 * number, time and spoken-time fields. The type bound lets subclasses such as the detail adapter
 * keep their own row type.
 */
package com.prirara.zeo.ui.calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirara.zeo.R;

import java.util.ArrayList;

/**
 * Rows of single calls, each with its number, time and duration.
 */
public class ChildCallLogAdapter<T extends CallLogPojo> extends ArrayAdapter<T> {

    public ChildCallLogAdapter(Context context, ArrayList<T> logList) {
        super(context, R.layout.calllog_detail_row, logList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place, so every field it shows must be set again on each
        // call.
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.calllog_detail_row, parent, false);
        CallLogPojo log = getItem(position);

        ((TextView) row.findViewById(R.id.calllog_detail_number)).setText(log.getContactNo());
        ((TextView) row.findViewById(R.id.calllog_detail_time)).setText(log.getTime());
        ((TextView) row.findViewById(R.id.calllog_detail_spoken_time)).setText(log.getSpokenTime());
        return row;
    }
}
