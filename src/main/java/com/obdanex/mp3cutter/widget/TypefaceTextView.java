/*
 * Adds nothing to AppCompatTextView; its two constructors let it be created in code or inflated
 * from XML.
 */
package com.obdanex.mp3cutter.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TypefaceTextView extends AppCompatTextView {

    public TypefaceTextView(Context context) {
        super(context);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
