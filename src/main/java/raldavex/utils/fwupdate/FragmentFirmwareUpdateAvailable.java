/*
 * A dialog that offers a firmware update. It shows the new version from a FirmwareFileInformation,
 * the device's current version from the default preferences, and the local release-notes HTML in a
 * WebView. newInstance() first opens the local firmware file with HexmergeFile, and returns no
 * fragment unless its header checks out. The OK button passes the dialog to an optional dismiss
 * listener.
 */
package raldavex.utils.fwupdate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import raldavex.utils.R;
import raldavex.utils.Utils;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class FragmentFirmwareUpdateAvailable extends DialogFragment
{
    /**
     * Called only from the OK button, not when the dialog is dismissed in other ways.
     */
    private DialogInterface.OnDismissListener mDismissListener = null;
    private FirmwareFileInformation mFWFileInfo;

    public FragmentFirmwareUpdateAvailable()
    {
        super();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Returns null if the firmware file can't be opened or its header check gives no info. Any
     * exception is printed and swallowed.
     */
    public static FragmentFirmwareUpdateAvailable newInstance(FirmwareFileInformation fwinfo)
    {
        HexmergeFile file = new HexmergeFile(fwinfo.getLocalFWFile());
        HexmergeFile.BINFileInfo bininfo = null;
        try
        {
            file.Open();
            bininfo = file.Check();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Close() copes with a file that never opened, so it is safe to call even after Open()
            // threw.
            file.Close();
        }

        if (bininfo == null)
            return null;

        FragmentFirmwareUpdateAvailable fragment = new FragmentFirmwareUpdateAvailable();
        // Retained, so the file information and the dismiss listener survive rotation.
        fragment.setRetainInstance(true);
        fragment.mFWFileInfo = fwinfo;
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, because the AlertDialog hosts the view.
        ViewGroup dlgView = (ViewGroup) inflater.inflate(R.layout.fragment_fwupdate_available, null);
        configureDialogView(dlgView);

        return new AlertDialog.Builder(getActivity())
             .setIcon(R.drawable.ic_system_update_grey600_36dp)
             .setView(dlgView)
             .setTitle(R.string.title_dialog_new_firmware_available)
             .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                if (mDismissListener != null)
                    mDismissListener.onDismiss(dialog);
             }).create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When shown as a dialog, the content comes from onCreateDialog. Only an embedded fragment
        // inflates and configures its own view here.
        if (getShowsDialog())
            return super.onCreateView(inflater, container, savedInstanceState);

        return configureDialogView((ViewGroup) inflater.inflate(R.layout.fragment_fwupdate_available, container, false));
    }

    private View configureDialogView(ViewGroup dlgView)
    {
        TextView version_new = (TextView) dlgView.findViewById(R.id.fwupdate_new_version);
        // A dialog restored by the system after the process was gone has no file information.
        version_new.setText((mFWFileInfo != null) ? Utils.getVersionString(mFWFileInfo.SWVersion) : "");

        TextView version_current = (TextView) dlgView.findViewById(R.id.fwupdate_dev_version);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Shows "0" when the device version was never stored.
        String swVersion = sp.getString("pref_devset_swversion", "0");
        version_current.setText(swVersion);

        WebView releasenotes = (WebView) dlgView.findViewById(R.id.fwupdate_releasenotes);
        // With no file information, or no release-notes file on disk, the WebView stays empty.
        if (mFWFileInfo != null && mFWFileInfo.getLocalRNFile() != null && mFWFileInfo.getLocalRNFile().exists())
        {
            // A WebViewClient makes links open inside this WebView.
            releasenotes.setWebViewClient(new WebViewClient());
            // Scale 1 with overview mode and a wide viewport fits the page to the view's width.
            releasenotes.setInitialScale(1);
            releasenotes.getSettings().setLoadWithOverviewMode(true);
            releasenotes.getSettings().setUseWideViewPort(true);
            releasenotes.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
            releasenotes.setScrollbarFadingEnabled(false);
            // File access must be on for the file URL below to load.
            releasenotes.getSettings().setAllowFileAccess(true);
            releasenotes.loadUrl("file:///" + mFWFileInfo.getLocalRNFile());
        }

        return dlgView;
    }
}
