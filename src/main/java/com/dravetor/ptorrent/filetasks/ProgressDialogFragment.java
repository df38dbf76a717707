/*
 * A retained dialog that runs a FileOpTask. The task must be assigned before the fragment is
 * created; onCreate then links the dialog to the task and starts it. The task fills nameText and
 * progressBar during progress updates, and dismissing the dialog cancels the task. The host
 * activity must implement ProgressListener.
 */
package com.dravetor.ptorrent.filetasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

public final class ProgressDialogFragment extends DialogFragment {

    /**
     * Must be set before the fragment is shown; the task sets it back to null in onPostExecute.
     */
    FileOpTask task;
    TextView nameText;
    ProgressBar progressBar;

    private ProgressListener listener;

    public ProgressDialogFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement ProgressListener makes this cast throw
        // ClassCastException.
        listener = (ProgressListener) activity;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Because the instance is retained, onCreate runs once across rotations, while the views
        // are rebuilt each time in onCreateView.
        setRetainInstance(true);

        if (task != null) {
            // AsyncTask.execute() may run only once per task instance, which this retained
            // onCreate respects. The task reports its progress to this dialog.
            task.dialog = this;
            task.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_op_progress_dialog, container, false);
        // Replaced on every view creation, so the task always writes to the current view's
        // widgets.
        nameText = (TextView) view.findViewById(R.id.file_op_name);
        progressBar = (ProgressBar) view.findViewById(R.id.file_op_progress);
        return view;
    }

    @Override
    public void onDestroyView() {
        // inform to retain the dialog when orientation changes
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel(false) does not interrupt the worker. The copy loops notice isCancelled and stop
        // with -1.
        super.onDismiss(dialog);
        // stop the task
        if (task != null)
            task.cancel(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null task means it finished while the dialog was not resumed, so the dialog closes on
        // its return.
        if (task == null) {
            dismiss();
        }
    }


}
