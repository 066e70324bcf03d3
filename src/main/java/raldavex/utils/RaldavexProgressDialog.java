package raldavex.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A progress dialog as a fragment, so it survives configuration changes.
 */
public class RaldavexProgressDialog extends DialogFragment
{
    /**
     * Message and mode are read only in onCreateDialog, so set them before show. Neither goes into
     * saved state, so a fragment the system recreates starts from these defaults.
     */
    private String mMessage = "";
    private boolean mIndeterminate = false;

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public void setIndeterminate(boolean indeterminate)
    {
        mIndeterminate = indeterminate;
    }

    public void show(FragmentManager manager)
    {
        show(manager, "RaldavexProgressDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(mMessage);
        dialog.setIndeterminate(mIndeterminate);
        return dialog;
    }
}
