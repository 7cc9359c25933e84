package com.prirara.zeo.ui.calllog;

import android.content.Context;

import java.util.ArrayList;

/**
 * The detail sheet's rows: each call to one number, with its time and duration.
 */
public class CallLogDetailsAdapter extends ChildCallLogAdapter<CallLogDetailPojo> {

    public CallLogDetailsAdapter(Context context, ArrayList<CallLogDetailPojo> detailList) {
        super(context, detailList);
    }
}
