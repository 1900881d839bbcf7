/*
 * Stand-in for com.jieli.jl_dialog.Jl_Dialog (the dialog library, not served here): a DialogFragment
 * built by its Builder. It shows, top to bottom, the title, the content text, a spinning progress
 * bar, a content view, and a row with the left and right buttons, each part only when it was given;
 * the dialog takes the given share of the screen width.
 */
package com.jieli.jl_dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jieli.jl_dialog.interfaces.OnViewClickListener;

/**
 * The Builder writes each option straight into the one dialog it holds, and build() returns that
 * same dialog. onCreateView then lays out only the parts whose fields were set. onStart sizes the
 * window to width times the screen width, and only when width is above 0. The show flag changes
 * only through this class's show() and dismiss().
 */
public class Jl_Dialog extends DialogFragment {
    private String title;
    private String content;
    private boolean showProgressBar;
    private View contentLayoutView;
    private float width;
    private String left;
    private String right;
    private int leftColor = Color.BLACK;
    private int rightColor = Color.BLACK;
    private OnViewClickListener leftClickListener;
    private OnViewClickListener rightClickListener;
    private boolean show;

    public static Builder builder() {
        return new Builder();
    }

    /** True from show() until the dialog is dismissed. */
    public boolean isShow() {
        return show;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        show = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        show = false;
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = dp(16);
        if (title != null) addText(root, title, Color.BLACK, 18, pad);
        if (content != null) addText(root, content, Color.DKGRAY, 15, pad);
        if (showProgressBar) root.addView(new ProgressBar(getContext()), wrap(pad));
        if (contentLayoutView != null) {
            if (contentLayoutView.getParent() != null) ((ViewGroup) contentLayoutView.getParent()).removeView(contentLayoutView);
            root.addView(contentLayoutView);
        }
        if (left != null || right != null) {
            LinearLayout buttons = new LinearLayout(getContext());
            if (left != null) addButton(buttons, left, leftColor, leftClickListener);
            if (right != null) addButton(buttons, right, rightColor, rightClickListener);
            root.addView(buttons);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null && width > 0) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout((int) (screenWidth * width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addText(LinearLayout root, String text, int color, int sizeSp, int pad) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, 0);
        root.addView(view);
    }

    private void addButton(LinearLayout row, String text, int color, final OnViewClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v, Jl_Dialog.this);
            }
        });
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private LinearLayout.LayoutParams wrap(int pad) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = pad;
        return lp;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Jl_Dialog dialog = new Jl_Dialog();

        public Builder title(String title) {
            dialog.title = title;
            return this;
        }

        public Builder content(String content) {
            dialog.content = content;
            return this;
        }

        public Builder showProgressBar(boolean show) {
            dialog.showProgressBar = show;
            return this;
        }

        public Builder contentLayoutView(View view) {
            dialog.contentLayoutView = view;
            return this;
        }

        /** Share of the screen width, 0 to 1. */
        public Builder width(float width) {
            dialog.width = width;
            return this;
        }

        public Builder cancel(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder left(String text) {
            dialog.left = text;
            return this;
        }

        public Builder right(String text) {
            dialog.right = text;
            return this;
        }

        public Builder leftColor(int color) {
            dialog.leftColor = color;
            return this;
        }

        public Builder rightColor(int color) {
            dialog.rightColor = color;
            return this;
        }

        public Builder leftClickListener(OnViewClickListener listener) {
            dialog.leftClickListener = listener;
            return this;
        }

        public Builder rightClickListener(OnViewClickListener listener) {
            dialog.rightClickListener = listener;
            return this;
        }

        public Jl_Dialog build() {
            return dialog;
        }
    }
}
