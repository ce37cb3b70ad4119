/*
 * Builds and shows a single alert-style error dialog with a title, a message, one OK button and an
 * optional cancel hook. Callers use the nested Builder: its show removes any dialog already under
 * the fixed tag, adds the transaction to the back stack and shows a new instance. dismissExisting
 * removes such a dialog without showing another. Title and message travel in the fragment
 * arguments, while the two listeners are plain fields set by newInstance.
 */
package zhl.common.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ErrorDialogFragment extends DialogFragment {
    /**
     * Tag that both Builder.show and dismissExisting use to find an earlier dialog.
     */
    private static final String DIALOG_TAG = "com.fragment.dialogs.errorDialog";
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private DialogInterface.OnClickListener neutralListener;
    private CancelListener cancelListener;

    /**
     * Private factory used only by Builder.show; the listeners are stored as fields rather than in
     * the arguments Bundle, so they are not part of the saved state.
     */
    private static ErrorDialogFragment newInstance(String title, String message,
                                                   DialogInterface.OnClickListener listener, CancelListener cancelListener) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.neutralListener = listener;
        fragment.cancelListener = cancelListener;
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Commits the transaction even when no dialog was found, in which case the commit is empty.
     */
    public static void dismissExisting(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(TITLE_KEY));
        builder.setMessage(args.getString(MESSAGE_KEY));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Cancelable, so a back press calls onCancel below rather than the neutral button
        // listener.
        setCancelable(true);
        // The single button uses the platform OK string; even with a null neutralListener,
        // pressing it still closes the dialog.
        builder.setNeutralButton(getActivity().getString(android.R.string.ok), neutralListener);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    public static class Builder {
        private FragmentActivity activity;
        private String title;
        private String message;
        private DialogInterface.OnClickListener clickListener;
        private CancelListener cancelListener;
        public Builder(FragmentActivity activity) {
            this.activity = activity;
            // The title defaults to an empty string, while the message stays null unless it is
            // set.
            this.title = "";
        }

        /**
         * The resource-id overloads resolve their strings through the activity immediately.
         */
        public Builder setTitle(int id) {
            this.title = activity.getString(id);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int id) {
            this.message = activity.getString(id);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setButtonListener(DialogInterface.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Builder setCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public void show() {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag(DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            // Because the transaction is on the back stack, a back press pops it, removing this
            // dialog and restoring any earlier one removed above.
            ft.addToBackStack(null);

            ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(title, message, clickListener, cancelListener);
            // show(ft, tag) adds the fragment to the given transaction and commits it.
            dialogFragment.show(ft, DIALOG_TAG);
        }
    }
    public interface CancelListener {
        void onCancel();
    }
}
