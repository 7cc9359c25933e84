package com.prirara.zeo.ui.calllog;

/**
 * One call of a number, as the detail sheet lists it.
 */
public class CallLogDetailPojo extends CallLogPojo {
}
