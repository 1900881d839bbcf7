/*
 * Stand-in for com.jieli.jl_dialog.interfaces.OnViewClickListener (the dialog library, not served
 * here): a tap on one of a Jl_Dialog's buttons, with the dialog it belongs to.
 */
package com.jieli.jl_dialog.interfaces;

import android.support.v4.app.DialogFragment;
import android.view.View;

public interface OnViewClickListener {
    void onClick(View v, DialogFragment dialogFragment);
}
