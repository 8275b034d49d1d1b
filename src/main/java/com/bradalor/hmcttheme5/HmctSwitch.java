package com.bradalor.hmcttheme5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The switch of a list row. HmctListItem finds it by id and toggles it when the row is tapped.
 */
public class HmctSwitch extends Switch {

    public HmctSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
