/*
 * Builds a SweetAlertDialog with a custom icon, a title, a message, an "Ok!" confirm button and a
 * custom view holding an expandable list. On each window focus change it right-aligns that list's
 * group indicator using the list's laid-out width.
 */
package com.fenvavel.ui;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenvavel.R;

public class ExpandableListViewAlertDialogBuilder extends SweetAlertDialog {

    private ExpandableListView expandableListView;
    private Context context;

    public ExpandableListViewAlertDialogBuilder(Context context, View customView,
            ExpandableListView expandableListView, OnSweetClickListener positiveClickListener, OnSweetClickListener negativeClickListener, String title, String message){
        super(context);
        this.context = context;
        this.expandableListView = expandableListView;
        changeAlertType(SweetAlertDialog.CUSTOM_IMAGE_TYPE);
        setCustomImage(R.drawable.invisiicon72)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText("Ok!")
                .setConfirmClickListener(positiveClickListener)
                .setCustomView(customView);
        // With a null negative listener no cancel button is added, so only "Ok!" is offered.
        if(negativeClickListener != null){
            setCancelButton("Redo Scan", negativeClickListener);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bounds run from the width minus the ic_down minimum width to the width. For example, 480
        // and 48 give 432 to 480. This is recomputed on focus change because the width is zero
        // until layout.
        int indicatorWidth = context.getResources().getDrawable(R.drawable.ic_down).getMinimumWidth();
        expandableListView.setIndicatorBoundsRelative(expandableListView.getWidth() - indicatorWidth, expandableListView.getWidth());
    }
}
