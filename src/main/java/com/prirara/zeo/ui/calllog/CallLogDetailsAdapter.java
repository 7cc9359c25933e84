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
 * The detail sheet's rows: each call to one number, with its time and duration.
 */
public class CallLogDetailsAdapter extends ArrayAdapter<CallLogDetailPojo> {

    public CallLogDetailsAdapter(Context context, ArrayList<CallLogDetailPojo> detailList) {
        super(context, R.layout.calllog_detail_row, detailList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.calllog_detail_row, parent, false);
        CallLogDetailPojo detail = getItem(position);

        ((TextView) row.findViewById(R.id.calllog_detail_number)).setText(detail.getContactNo());
        ((TextView) row.findViewById(R.id.calllog_detail_time)).setText(detail.getTime());
        ((TextView) row.findViewById(R.id.calllog_detail_spoken_time)).setText(detail.getSpokenTime());
        return row;
    }
}
