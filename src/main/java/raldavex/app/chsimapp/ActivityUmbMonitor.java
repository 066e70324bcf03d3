/*
 * Binds to BluetoothService and, on each submit, sends the typed text as a UMB monitor command to
 * the CH-SIM device of the currently connected station. The command and its reply are appended to
 * a read-only, auto-scrolled log. The static MyServiceConnection holds the bound service and only
 * a weak reference to the activity. Its onServiceConnected enables the submit button, so clicks
 * reach the service stored there. The service is bound in onCreate and unbound in onDestroy.
 */
package raldavex.app.chsimapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import raldavex.device.BluetoothService;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;

/* Activity for sending UMB monitor commands to the device and showing the responses */
public class ActivityUmbMonitor extends AppCompatActivity {

    private static final String TAG = "ActivityUmbMonitor";

    private Button mSubmit_Button;
    private EditText mMonitorCmd_EditText;
    private TextView mMonitorResponse_TextView;
    private ScrollView mMonitorResponse_ScrollView;

    private BluetoothStationDevice_CHSIM mDevice;

    /**
     * Created with the activity so the same object is passed to bindService in onCreate and to
     * unbindService in onDestroy.
     */
    private MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_umb_monitor);

        mSubmit_Button = findViewById(R.id.umb_monitor_submit_cmd);
        mMonitorCmd_EditText = findViewById(R.id.umb_monitor_cmd);
        mMonitorResponse_TextView = findViewById(R.id.umb_monitor_response_cmd);
        mMonitorResponse_ScrollView = findViewById(R.id.umb_monitor_response_cmd_scroll);

        /* Read a UMB command from user input and execute it */
        mSubmit_Button.setOnClickListener(e -> {
            /* Hide the soft keyboard if was displayed */
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Uses the command field's window token; flag 0 puts no extra condition on hiding.
            imm.hideSoftInputFromWindow(mMonitorCmd_EditText.getWindowToken(), 0);

            // The service comes from the last onServiceConnected callback, and the device is
            // looked up again on every click, so the command goes to whichever station is
            // connected at that moment.
            BluetoothService s = mBTServiceConnection.getService();
            /* Get the CH-SIM device of the connected station */
            mDevice = s.getCurConnStation().findDevice(BluetoothStationDevice_CHSIM.class);
            // The raw field text is sent, and the reply comes back as the return value, so the
            // click handler runs until the device has answered.
            String response = mDevice.umbMonitorCmd(mMonitorCmd_EditText.getText().toString());

            // Appends rather than replaces: the default "?" adds a blank line, then "?:", then the
            // reply on the next line. The scroll below is posted so it runs after the longer text
            // has been laid out.
            mMonitorResponse_TextView.setText(
                    mMonitorResponse_TextView.getText().toString() +
                            "\r\n\r\n" + mMonitorCmd_EditText.getText().toString() + ":\r\n" +
                            response);

            /* Scroll down to the latest response */
            mMonitorResponse_ScrollView.post(() -> mMonitorResponse_ScrollView.fullScroll(View.FOCUS_DOWN));
        });

        mMonitorResponse_TextView.setText(""); /* Clear response TextView */
        mMonitorResponse_TextView.setKeyListener(null); /* Make TextView non editable (read-only) */
        mMonitorCmd_EditText.setText("?"); /* Default command */
        // BIND_AUTO_CREATE starts the service if needed; the service reference arrives later
        // through mBTServiceConnection, not from this call.
        bindService(new Intent(this, BluetoothService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        unbindService(mBTServiceConnection);
        super.onDestroy();
    }

    /* ServiceConnection to handle binding with/unbinding from the BluetoothService */
    private static final class MyServiceConnection implements ServiceConnection {
        /**
         * True after onServiceConnected and false again after onServiceDisconnected.
         */
        boolean mIsBound=false;

        /**
         * Left in place by onServiceDisconnected, which clears only mIsBound.
         */
        private BluetoothService mService;

        /* Weak reference to avoid leaking the activity */
        private WeakReference<ActivityUmbMonitor> mActivity;

        public MyServiceConnection(ActivityUmbMonitor activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ActivityUmbMonitor activity = mActivity.get();
            // If the activity is already gone, no service is stored and the bound flag stays
            // false.
            if (activity == null) return;

            // The cast to BluetoothService.BTConnServiceBinder gives direct access to the service
            // object.
            mService = ((BluetoothService.BTConnServiceBinder) binder).getService();
            mIsBound=true;

            // Nothing in this code enables the button before mService is assigned.
            activity.mSubmit_Button.setEnabled(true); /* Enable command submission */
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIsBound=false;
        }

        public BluetoothService getService() {
            return mService;
        }
    }
}
