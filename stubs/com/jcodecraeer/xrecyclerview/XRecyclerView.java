// Stand-in for XRecyclerView (com.jcodecraeer), which no registry here serves: a plain RecyclerView without the pull-to-refresh header.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class XRecyclerView extends RecyclerView {

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ends a refresh; this stand-in shows no refresh header, so there is nothing to hide. */
    public void refreshComplete() {
    }
}
