package com.xc.huleme;

import android.content.Context;

import com.xc.bean.PhoneBean;

import java.util.List;

/**
 * The rows of the user's own project list: the same rows, cursor and clicks as the group list.
 */
public class CallListAdapter extends GCallListAdapter {

    public CallListAdapter(List<PhoneBean> list, Context context) {
        super(list, context);
    }
}
