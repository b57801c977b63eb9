/*
 * Builds a non-cancelable AlertDialog around a custom view that holds an expandable list. The
 * constructor sets the title, message and buttons. The focus callback moves the list's group
 * indicator to its right edge, because only then is the list's width known.
 */
package com.fenvavel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import com.fenvavel.R;

public class ExpandableListViewAlertDialog extends AlertDialog {

    private ExpandableListView expandableListView;
    private Context context;


    /**
     * The expandable list view is needed to place its group indicator on the right
     */
    public ExpandableListViewAlertDialog(Context context, View customView,
            String positiveText, String negativeText, ExpandableListView expandableListView,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnClickListener negativeClickListener, String title, String message){
        super(context);

        this.context = context;
        this.expandableListView = expandableListView;

        setView(customView);
        setButton(BUTTON_POSITIVE, positiveText, positiveClickListener);
        // The negative button is added only when a listener is given. Passing null gives a
        // one-button dialog and ignores negativeText.
        if(negativeClickListener != null){
            setButton(BUTTON_NEGATIVE, negativeText, negativeClickListener);
        }
        setTitle(title);
        setMessage(message);
        setCancelable(false);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The indicator spans from the list width minus the ic_down minimum width to the full
        // width. For example, a 600 px list and a 48 px drawable give bounds 552 to 600.
        int indicatorWidth = context.getResources().getDrawable(R.drawable.ic_down).getMinimumWidth();
        expandableListView.setIndicatorBoundsRelative(expandableListView.getWidth() - indicatorWidth, expandableListView.getWidth());
    }
}
