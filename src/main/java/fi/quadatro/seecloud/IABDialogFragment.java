/*
 * Shows a two-button alert dialog and reports the user's choice to the hosting activity. The
 * message and button labels come from public fields that are set before the dialog is shown. The
 * activity is captured as the listener when the fragment attaches, so it must implement
 * NoticeDialogListener. Each button then calls the matching listener method with this fragment.
 */
package fi.quadatro.seecloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class IABDialogFragment extends DialogFragment {
    /**
     * Both callbacks receive the fragment, so one activity can tell which dialog answered.
     */
    public interface NoticeDialogListener {
        public void onPositiveClick(DialogFragment dialog);
        public void onNegativeClick(DialogFragment dialog);
    }

    NoticeDialogListener listener;

    public String message = "";
    public String positiveText = "Yes";
    public String negativeText = "Maybe later";
    public boolean cancelable = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The failed cast is rethrown with a message naming the activity. A host without the
            // interface therefore fails at attach time, not on the first button click.
            listener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setTitle("Upgrade to Premium?")
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPositiveClick(IABDialogFragment.this);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onNegativeClick(IABDialogFragment.this);
                    }
                });
        return builder.create();
    }
}
