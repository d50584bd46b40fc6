/*
 * Shows an Android Dialog as a Conductor controller, so the dialog sits on the router's back
 * stack. onCreateView asks the subclass for the dialog and returns an empty placeholder. Attach
 * shows the dialog, detach hides it, and onDestroyView dismisses it and drops the reference. The
 * dialog's own state is saved and restored under one bundle key. A dismissal, by the user or
 * through dismissDialog, pops the controller once, and the dismissed flag prevents a second pop.
 */
package ru.welsavia.sbervs.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bluelinelabs.conductor.RestoreViewOnCreateController;
import com.bluelinelabs.conductor.Router;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler;

public abstract class DialogController extends RestoreViewOnCreateController {
    private static final String SAVED_DIALOG_STATE_TAG = "android:savedDialogState";

    private Dialog dialog;
    /**
     * Set once this controller has been popped; showDialog clears it.
     */
    private boolean dismissed;

    protected DialogController() {
        super();
    }

    protected DialogController(Bundle args) {
        super(args);
    }

    protected abstract Dialog onCreateDialog(LayoutInflater inflater, ViewGroup container, Bundle savedViewState);

    @Override
    protected final View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup container, Bundle savedViewState) {
        // The subclass must return a non-null dialog, because every lifecycle method below uses it
        // without a check.
        dialog = onCreateDialog(inflater, container, savedViewState);
        dialog.setOwnerActivity(getActivity());
        // A dismissal by the user, such as Back or a tap outside, pops this controller too.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dismissDialog();
            }
        });

        if (savedViewState != null) {
            final Bundle dialogState = savedViewState.getBundle(SAVED_DIALOG_STATE_TAG);
            if (dialogState != null) {
                dialog.onRestoreInstanceState(dialogState);
            }
        }

        // The dialog draws in its own window, so the controller only needs a placeholder view
        return new View(getActivity());
    }

    @Override
    protected void onSaveViewState(@NonNull View view, @NonNull Bundle outState) {
        super.onSaveViewState(view, outState);

        // Relies on the dialog still existing, which holds only while the view exists.
        outState.putBundle(SAVED_DIALOG_STATE_TAG, dialog.onSaveInstanceState());
    }

    @Override
    protected void onAttach(@NonNull View view) {
        super.onAttach(view);
        dialog.show();
    }

    @Override
    protected void onDetach(@NonNull View view) {
        super.onDetach(view);
        // Hidden rather than dismissed, so the same dialog shows again on reattach.
        dialog.hide();
    }

    @Override
    protected void onDestroyView(@NonNull View view) {
        super.onDestroyView(view);
        // The listener is cleared first so that this dismissal does not call dismissDialog and pop
        // the controller again.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
        dialog = null;
    }

    public void showDialog(Router router, String tag) {
        dismissed = false;
        // SimpleSwapChangeHandler(false) leaves the previous controller's view in the container
        // under the dialog.
        router.pushController(RouterTransaction.with(this)
                .pushChangeHandler(new SimpleSwapChangeHandler(false))
                .popChangeHandler(new SimpleSwapChangeHandler(false))
                .tag(tag));
    }

    public void dismissDialog() {
        if (dismissed) {
            return;
        }
        getRouter().popController(this);
            dismissed = true;
    }

    protected Dialog getDialog() {
        return dialog;
    }
}
