/*
 * Connects a PlayerActivity's two record buttons to its click handlers and later detaches them.
 * The constructor finds each button under a source view and keeps the view, so unbind can clear
 * that button's listener and drop its references.
 */
package ru.alrania.caucasusradios.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ru.alrania.caucasusradios.R;

/**
 * ButterKnife binding that routes clicks on the record start/stop buttons to onClickStartRecord and
 * onClickStopRecord.
 */
public class PlayerActivity_ViewBinding implements Unbinder {
    private PlayerActivity target;

    private View startRecordView;
    private View stopRecordView;

    @UiThread
    public PlayerActivity_ViewBinding(PlayerActivity target) {
        // Uses the window's decor view as the search root, so both buttons are looked up across
        // the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PlayerActivity_ViewBinding(final PlayerActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails if the id is absent; the description string names the bound
        // method in that error.
        view = Utils.findRequiredView(source, R.id.btnStartRecord, "method 'onClickStartRecord'");
        startRecordView = view;
        // The debouncing listener filters rapid repeated taps, so one quick double tap starts a
        // single recording.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickStartRecord();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnStopRecord, "method 'onClickStopRecord'");
        stopRecordView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickStopRecord();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PlayerActivity target = this.target;
        // The first unbind clears target, so any later call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        startRecordView.setOnClickListener(null);
        startRecordView = null;
        stopRecordView.setOnClickListener(null);
        stopRecordView = null;
    }
}
