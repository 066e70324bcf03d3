/*
 * Shows live readings from a Bluetooth-connected CHSIM device. It also lets the user set the
 * device's cloud height, cloud thickness and three backlight LEDs through seekbars, step buttons,
 * text fields and a preset spinner. The fragment binds to BluetoothService and listens for
 * connection broadcasts; on connect it picks limits and presets from the device's ProjectID and
 * the unit setting, then starts MeasureTask, a thread that reads eight channels about once a
 * second and hands them to measStateChanged, which updates the views on the UI thread. Changes go
 * out through writeCHSIMValue_AsyncTask, which stops and joins the poller before sending and
 * restarts it afterwards. Cloud values are held in meters in mCloudHeightCurValue and
 * mCloudThicknessCurValue and converted to feet for display and typed entry when imperial units
 * are chosen, while the shared flags mWriteToDevice and mUserEvent decide whether a control change
 * is quantized and written back or only displayed.
 */
package raldavex.app.chsimapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import raldavex.app.chsimapp.util.CloudPreset;
import raldavex.app.chsimapp.util.CloudPresetSpinnerAdapter;
import raldavex.device.BluetoothService;
import raldavex.device.BluetoothStation;
import raldavex.device.CHSIM.BluetoothStationDevice_CHSIM;
import raldavex.protocol.L2PUMB_ChannelValue;
import raldavex.protocol.datatypes.UInt16;
import raldavex.protocol.umb.UMB_Request;
import raldavex.protocol.umb.UMB_Response;
import raldavex.protocol.umb.chsim.UMB_Request_CHSIM;
import raldavex.utils.InputFilterMinMax;
import raldavex.utils.SyncToast;

public class FragmentMeasureData extends Fragment
{
    private final static String ARG_UNITS_ID = "UnitsID";
    /**
     * These eight channel IDs are requested together in MeasureTask's single read request and
     * matched by value in measStateChanged; a cloud channel missing from a response is taken as 0
     * or off there.
     */
    private final static int PULSE_FREQUENCY_CHANNEL_ID = 10300;
    private final static int TEMPERATURE_CHANNEL_ID = 4021;
    private final static int ATTENDED_TIME_CHANNEL_ID = 4005;
    private final static int CLOUD_HEIGHT_CHANNEL_ID = 610;
    private final static int CLOUD_THICKNESS_CHANNEL_ID = 615;
    private final static int CLOUD_BACKLIGHT_LED_CHANNEL_ID_0 = 701;
    private final static int CLOUD_BACKLIGHT_LED_CHANNEL_ID_1 = 702;
    private final static int CLOUD_BACKLIGHT_LED_CHANNEL_ID_2 = 703;
    /**
     * Limits in meters for devices whose ProjectID equals CHSIM_8K_PROJECTID; on connect the
     * broadcast receiver copies them into mCloudSumMax, mCloudHeightMin and mCloudHeightMax, and
     * uses the non-8K set otherwise.
     */
    private final static int CLOUD_HEIGHT_MAX_8K = 7500;
    private final static int CLOUD_HEIGHT_MIN_8K = 100;
    private final static int CLOUD_SUM_MAX = 15000;
    /**
     * The _FT values serve only as the seekbar maximum and the typed-value upper bound set on
     * connect when imperial units are selected; all other cloud arithmetic uses the meter limits.
     */
    private final static int CLOUD_SUM_MAX_FT = 49200;
    private final static int CLOUD_SUM_MAX_8K = 8000;
    private final static int CLOUD_SUM_MAX_8K_FT = 26200;
    private final static int CLOUD_HEIGHT_MIN = 300;
    private final static int CLOUD_HEIGHT_MAX = 12000;
    /**
     * When height plus thickness reaches 6000, the step buttons move by 100 and quantizeValues
     * rounds down to multiples of 100; below it they use 25. For example, 5000 + 1000 steps by
     * 100, while 4000 + 1000 steps by 25.
     */
    private final static int CLOUD_STEP_THRESHOLD = 6000;
    private final static int CLOUD_STEP_HIGH = 100;
    private final static int CLOUD_STEP_LOW = 25;

    private FragmentActivity mActivity;
    private BluetoothStationDevice_CHSIM mChsimDevice;
    private boolean mExpModeEnabled;

    private TextView mPulseFrequencyValue;
    private TextView mTemperatureValue;
    private TextView mAttendedTimeValue;
    private EditText mCloudHeightValue;
    private EditText mCloudThicknessValue;
    private TextView mCloudHeightMaxText;
    private TextView mCloudThicknessMaxText;

    private SeekBar mCloudHeightSeekbar;
    private SeekBar mCloudThicknessSeekbar;
    private ArrayList<CloudPreset> mCloudPresets;
    private Spinner mCloudPresetsSpinner;

    /**
     * Volatile because MeasureTask reads it on its own thread: while false the poller skips its
     * query, and the UI listeners do not call setCloud. Drags, incoming reads and preset
     * application clear it temporarily.
     */
    private volatile boolean mWriteToDevice;
    /**
     * Set just before a programmatic setProgress so onProgressChanged treats the change like a
     * user drag (quantize, rescale, write); the handler clears it again on first use.
     */
    private boolean mUserEvent;
    /**
     * While true, each incoming read is compared with the preset list so the spinner can show the
     * matching preset; it is cleared on the first match and set again on connect and when the
     * poller dies on an exception.
     */
    private boolean mInitRead;
    /**
     * These defaults hold only until a CHSIM device connects, when the broadcast receiver replaces
     * all three with the device-specific limits.
     */
    private int mCloudHeightMin = CLOUD_HEIGHT_MIN;
    private int mCloudHeightMax = CLOUD_SUM_MAX;
    private int mCloudSumMax = CLOUD_SUM_MAX;
    private boolean mUseImperialUnits;

    /**
     * Always in meters, whatever unit is displayed; setCloud sends these values unchanged.
     */
    private int mCloudHeightCurValue = 0;
    private int mCloudThicknessCurValue = 0;

    /**
     * Index 0 to 2 matches backlight numbers 1 to 3 in setCloud and the
     * CLOUD_BACKLIGHT_LED_CHANNEL_ID_0 to _2 channels in measStateChanged.
     */
    private final CheckBox[] mCloudBacklightLEDs = new CheckBox[3];

    // BroadcastManager
    private LocalBroadcastManager mBroadcastManager = null;
    /**
     * Both helpers hold the fragment through a WeakReference, so a pending broadcast or bind
     * callback does not keep a destroyed fragment alive.
     */
    private final MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver(this);
    // Connection to BTService
    private final MyServiceConnection mBTServiceConnection = new MyServiceConnection(this);

    private ViewGroup mViewGroup;

    /**
     * At most one poller is kept; startMeasTask replaces it only when it is null or no longer
     * alive.
     */
    private MeasureTask mMeasTask;

    private View mViewMsgNoDevice;
    private View mScrollView;
    private View mUpdateProgress = null;
    /**
     * Receives focus after a value is typed, taking focus off the EditText so the keyboard closes.
     */
    private View mDummyView = null;

    /**
     * Builds the argument Bundle that onCreate requires; without it onCreate throws
     * IllegalArgumentException.
     */
    static Bundle prepareArgs(boolean UseImperialUnits)
    {
        Bundle args = new Bundle();
        args.putBoolean(ARG_UNITS_ID, UseImperialUnits);
        return args;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null)
            mUseImperialUnits = arguments.getBoolean(ARG_UNITS_ID);
        else
            throw new IllegalArgumentException("Argument bundle required, use FragmentMeasureData.prepareArgs()");

        // mActivity was set in onAttach, which runs before onCreate. The bind completes
        // asynchronously, so mBTServiceConnection.getService() returns null until
        // onServiceConnected has run.
        mActivity.bindService(new Intent(getActivity(), BluetoothService.class), mBTServiceConnection, Context.BIND_AUTO_CREATE);
        // BroadcastManager
        mBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        IntentFilter BroadcastReceiverFilter = new IntentFilter();
        // The device-list action is registered too, but MyBroadcastReceiver acts only on
        // INTENT_BT_CONNECTION_CHANGED.
        BroadcastReceiverFilter.addAction(BluetoothService.INTENT_BT_DEVICELIST_CHANGED);
        BroadcastReceiverFilter.addAction(BluetoothService.INTENT_BT_CONNECTION_CHANGED);
        mBroadcastManager.registerReceiver(mBroadcastReceiver, BroadcastReceiverFilter);
    }

    @Override public void onAttach(Context context)
    {
        super.onAttach(context);
        // For any other context type mActivity stays null, and onCreate would fail when it binds
        // the service.
        if (context instanceof FragmentActivity)
            this.mActivity = (FragmentActivity) context;
    }

    @Override public void onDetach()
    {
        super.onDetach();
        mActivity = null;
    }

    @Override public void onDestroy()
    {
        // onDestroy runs before onDetach, so mActivity is still set here for unbinding.
        mActivity.unbindService(mBTServiceConnection);
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastManager = null;
        super.onDestroy();
    }

    @Override public void onDestroyView()
    {
        mViewGroup = null;
        super.onDestroyView();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_measure_data, container, false);
        mViewMsgNoDevice = mViewGroup.findViewById(R.id.msg_no_device);
        mScrollView = mViewGroup.findViewById(R.id.scrollView);
        mDummyView = mViewGroup.findViewById(R.id.focus_dummy);
        mUpdateProgress = mViewGroup.findViewById(R.id.set_cloudval_progress);
        mUpdateProgress.setVisibility(View.INVISIBLE);
        mUpdateProgress.setEnabled(false);


        mPulseFrequencyValue = mViewGroup.findViewById(R.id.pulse_frequency_value);
        mTemperatureValue = mViewGroup.findViewById(R.id.temperature_value);
        mAttendedTimeValue = mViewGroup.findViewById(R.id.attended_time_value);

        // The expert-mode preference hides the manual cloud, backlight and test-mode controls and,
        // on connect, drops the first preset from the spinner list.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
        mExpModeEnabled = sharedPref.getBoolean("pref_expert_mode", false);

        if (!mExpModeEnabled)
        {
            mViewGroup.findViewById(R.id.cloud_backlight_container).setVisibility(View.GONE);
            mViewGroup.findViewById(R.id.testMode_container).setVisibility(View.GONE);
            mViewGroup.findViewById(R.id.cloud_height_container).setVisibility(View.GONE);
            mViewGroup.findViewById(R.id.cloud_thickness_container).setVisibility(View.GONE);
        }

        Button btnIncHeight = mViewGroup.findViewById(R.id.inc_cloud_height);
        // Step size follows the current sum. With height 5950 and thickness 100 the sum 6050 is at
        // least 6000, so height goes to 6050; the seekbar clamps values outside 0 to its max.
        btnIncHeight.setOnClickListener(view -> {
            int value = mCloudHeightCurValue;
            if ((mCloudHeightCurValue + mCloudThicknessCurValue) >= CLOUD_STEP_THRESHOLD)
                value += CLOUD_STEP_HIGH;
            else
                value += CLOUD_STEP_LOW;
            // Marks the following setProgress as user-driven so onProgressChanged quantizes,
            // rescales both seekbars and writes to the device; the spinner is reset because the
            // values no longer follow a preset.
            mUserEvent = true;
            mCloudPresetsSpinner.setSelection(0);
            mCloudHeightSeekbar.setProgress(value);
        });

        Button btnDecHeight = mViewGroup.findViewById(R.id.dec_cloud_height);
        // Going below the minimum height is caught in onProgressChanged, which raises the value to
        // mCloudHeightMin.
        btnDecHeight.setOnClickListener(view -> {
            int value = mCloudHeightCurValue;
            if ((mCloudHeightCurValue + mCloudThicknessCurValue) >= CLOUD_STEP_THRESHOLD)
                value -= CLOUD_STEP_HIGH;
            else
                value -= CLOUD_STEP_LOW;
            mUserEvent = true;
            mCloudPresetsSpinner.setSelection(0);
            mCloudHeightSeekbar.setProgress(value);
        });

        TextView heightUnit = mViewGroup.findViewById(R.id.cloud_height_unit);
        heightUnit.setText((mUseImperialUnits) ? R.string.measure_cloud_unit_feet : R.string.measure_cloud_unit_meter);
        mCloudHeightMaxText = mViewGroup.findViewById(R.id.cloud_height_max);

        mCloudHeightValue = mViewGroup.findViewById(R.id.cloud_height_value);
        // On Done, the typed number is applied through the seekbar. Example in feet: 1000 becomes
        // (int)(1000 / 3.2808) = 304 m, quantizeValues (sum under 6000) rounds it to 300 m, and
        // the field then shows metersToFeet(300) = 984.
        mCloudHeightValue.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                int nValue;
                try
                {
                    nValue = Integer.parseInt(mCloudHeightValue.getText().toString());
                } catch (NumberFormatException exc)
                {
                    // An empty or unparsable entry puts the last valid value back into the field,
                    // in the displayed unit, and leaves the keyboard open by returning false.
                    int curValue = (mUseImperialUnits) ? metersToFeet(mCloudHeightCurValue) : mCloudHeightCurValue;
                    mCloudHeightValue.setText(String.format(Locale.ROOT, "%d", curValue));
                    return false;
                }

                mUserEvent = true;
                mCloudPresetsSpinner.setSelection(0);
                mCloudHeightSeekbar.setProgress((mUseImperialUnits) ? feetToMeters(nValue) : nValue);
                // Update Focus to hide keyboard
                mDummyView.requestFocus();
                return true;
            }
            return false;
        });

        mCloudHeightSeekbar = mViewGroup.findViewById(R.id.set_cloud_height);
        mCloudHeightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                mCloudHeightCurValue = Math.max(progress, mCloudHeightMin); // Min. height = 300 m or 100 m (8k) depending on system
                // The stored value is clamped even when the seekbar progress itself lies outside
                // the range. On a non-8K device 12500 becomes 12000 though the bar may reach
                // 15000.
                mCloudHeightCurValue = Math.min(mCloudHeightCurValue, mCloudHeightMax);

                // Programmatic updates from reads or presets reach here with both flags false and
                // only refresh the text field; they do not quantize or write.
                if (mUserEvent || fromUser)
                {
                    // Cleared before quantizeValues, because its setProgress calls re-enter this
                    // listener, and those nested calls must only display.
                    mUserEvent = false;
                    quantizeValues();
                    updateSeekbarBorders();
                    // During a drag mWriteToDevice is false, so intermediate positions are not
                    // sent; onStopTrackingTouch sends the final value once.
                    if (mWriteToDevice)
                        setCloud();
                }
                int curValue = (mUseImperialUnits) ? metersToFeet(mCloudHeightCurValue) : mCloudHeightCurValue;
                mCloudHeightValue.setText(String.format(Locale.ROOT, "%d", curValue));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Turning writes off for the drag also pauses polling, so a read does not move the
                // bar under the user's finger.
                mWriteToDevice = false;
                mUserEvent = true;
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Sends the final dragged values once, then re-enables both automatic writes and
                // polling.
                mCloudPresetsSpinner.setSelection(0);
                setCloud();
                mWriteToDevice = true;
            }
        });

        Button btnIncThickness = mViewGroup.findViewById(R.id.inc_cloud_thickness);
        btnIncThickness.setOnClickListener(view -> {
            int value = mCloudThicknessCurValue;
            // Same stepping as the height buttons; the step is chosen from the combined sum, not
            // from the thickness alone.
            if ((mCloudHeightCurValue + mCloudThicknessCurValue) >= CLOUD_STEP_THRESHOLD)
                value += CLOUD_STEP_HIGH;
            else
                value += CLOUD_STEP_LOW;
            mUserEvent = true;
            mCloudPresetsSpinner.setSelection(0);
            mCloudThicknessSeekbar.setProgress(value);
        });

        Button btnDecThickness = mViewGroup.findViewById(R.id.dec_cloud_thickness);
        btnDecThickness.setOnClickListener(view -> {
            int value = mCloudThicknessCurValue;
            if ((mCloudHeightCurValue + mCloudThicknessCurValue) >= CLOUD_STEP_THRESHOLD)
                value -= CLOUD_STEP_HIGH;
            else
                value -= CLOUD_STEP_LOW;
            mUserEvent = true;
            mCloudPresetsSpinner.setSelection(0);
            mCloudThicknessSeekbar.setProgress(value);
        });

        TextView thicknessUnit = mViewGroup.findViewById(R.id.cloud_thickness_unit);
        thicknessUnit.setText((!mUseImperialUnits) ? R.string.measure_cloud_unit_meter : R.string.measure_cloud_unit_feet);
        mCloudThicknessMaxText = mViewGroup.findViewById(R.id.cloud_thickness_max);

        mCloudThicknessValue = mViewGroup.findViewById(R.id.cloud_thickness_value);
        // Mirrors the height field: feet are converted to meters before setProgress, and an
        // unparsable entry restores the current value.
        mCloudThicknessValue.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                int nValue;
                try
                {
                    nValue = Integer.parseInt(mCloudThicknessValue.getText().toString());
                } catch (NumberFormatException exc)
                {
                    int curValue = (mUseImperialUnits) ? metersToFeet(mCloudThicknessCurValue) : mCloudThicknessCurValue;
                    mCloudThicknessValue.setText(String.format(Locale.ROOT, "%d", curValue));
                    return false;
                }

                mUserEvent = true;
                mCloudPresetsSpinner.setSelection(0);
                mCloudThicknessSeekbar.setProgress((mUseImperialUnits) ? feetToMeters(nValue) : nValue);
                // Update Focus to hide keyboard
                mDummyView.requestFocus();
                return true;
            }
            return false;
        });

        mCloudThicknessSeekbar = mViewGroup.findViewById(R.id.set_cloud_thickness);
        mCloudThicknessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int minVal;
                int height = mCloudHeightCurValue; // Min. thickness = 100 m, or 200 m above the step threshold
                // The test is strict here but inclusive in quantizeValues. Height 5900 with
                // progress 150 gives 6050 > 6000, so thickness becomes at least 200; height 5900
                // with progress 100 gives exactly 6000 and allows 100.
                if (height + progress > CLOUD_STEP_THRESHOLD)
                    minVal = CLOUD_STEP_HIGH * 2;
                else
                    minVal = CLOUD_STEP_HIGH;
                // Thickness has no upper clamp here; it is bounded only by the seekbar max set in
                // updateSeekbarBorders or on connect.
                mCloudThicknessCurValue = Math.max(progress, minVal);
                if (mUserEvent || fromUser)
                {
                    mUserEvent = false;
                    quantizeValues();
                    updateSeekbarBorders();
                    if (mWriteToDevice)
                        setCloud();
                }
                int curValue = (mUseImperialUnits) ? metersToFeet(mCloudThicknessCurValue) : mCloudThicknessCurValue;
                mCloudThicknessValue.setText(String.format(Locale.ROOT, "%d", curValue));
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar)
            {
                mWriteToDevice = false;
                mUserEvent = true;
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar)
            {
                mCloudPresetsSpinner.setSelection(0);
                setCloud();
                mWriteToDevice = true;
            }
        });

        // Shared by the three LED checkboxes. Checks set programmatically from reads or presets
        // happen while mWriteToDevice is false, so only user clicks reach setCloud.
        final Runnable writeSettings = () -> {
            if (mWriteToDevice)
            {
                mCloudPresetsSpinner.setSelection(0);
                setCloud();
            }
        };

        mCloudBacklightLEDs[0] = mViewGroup.findViewById(R.id.set_backlight_led1);
        mCloudBacklightLEDs[0].setOnCheckedChangeListener((compoundButton, state) -> writeSettings.run());
        mCloudBacklightLEDs[1] = mViewGroup.findViewById(R.id.set_backlight_led2);
        mCloudBacklightLEDs[1].setOnCheckedChangeListener((compoundButton, state) -> writeSettings.run());
        mCloudBacklightLEDs[2] = mViewGroup.findViewById(R.id.set_backlight_led3);
        mCloudBacklightLEDs[2].setOnCheckedChangeListener((compoundButton, state) -> writeSettings.run());

        mCloudPresetsSpinner = mViewGroup.findViewById(R.id.cloud_setting_presets);
        mCloudPresetsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                CloudPreset curSetting = (CloudPreset) adapterView.getItemAtPosition(position);
                CloudPreset newSetting = new CloudPreset(mCloudHeightCurValue, mCloudThicknessCurValue,
                                                         new boolean[] {mCloudBacklightLEDs[0].isChecked(),
                                                                        mCloudBacklightLEDs[1].isChecked(),
                                                                        mCloudBacklightLEDs[2].isChecked()});
                // Do not do anything while dummy item is selected
                if (curSetting.isDummy())
                    return;
                // Only update if actual values differ
                if (!newSetting.equals(curSetting))
                {
                    // Writes are disabled while the preset is applied so each setProgress and
                    // setChecked below does not send its own request; one setCloud follows at the
                    // end.
                    mWriteToDevice = false;
                    mCloudHeightCurValue = curSetting.CloudHeight;
                    mCloudThicknessCurValue = curSetting.CloudThickness;
                    // Borders are updated before setProgress because the seekbar clamps progress
                    // to its current max, which could cut off the preset's values.
                    updateSeekbarBorders();
                    mCloudHeightSeekbar.setProgress(curSetting.CloudHeight);
                    mCloudThicknessSeekbar.setProgress(curSetting.CloudThickness);
                    mCloudBacklightLEDs[0].setChecked(curSetting.CloudBacklight[0]);
                    mCloudBacklightLEDs[1].setChecked(curSetting.CloudBacklight[1]);
                    mCloudBacklightLEDs[2].setChecked(curSetting.CloudBacklight[2]);
                    setCloud();
                    mWriteToDevice = true;
                }
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });



        Button btnSave = mViewGroup.findViewById(R.id.save_sensor);
        btnSave.setOnClickListener(view -> saveCloudSettings());

        CheckBox testModeEnable = mViewGroup.findViewById(R.id.testMode_check);
        testModeEnable.setOnCheckedChangeListener((compoundButton, state) -> {
            // isPressed is true only for a real touch, so programmatic check changes do not send
            // the test-adjust command.
            if (compoundButton.isPressed())
                enableTestMode(state);
        });

        CheckBox freerunModeEnable = mViewGroup.findViewById(R.id.freerunMode_check);
        freerunModeEnable.setOnCheckedChangeListener((compoundButton, state) -> {
            if (compoundButton.isPressed())
                enableFreerunMode(state);
        });

        // Until the service bind completes, getConnState reports false and the no-device message
        // is shown; a later connection broadcast switches the view.
        showControls(mBTServiceConnection.getConnState());

        return mViewGroup;
    }

    /**
     * Switches between the no-device message and the scrollable controls, including the focus
     * dummy that closes the keyboard.
     */
    private void showControls(boolean ConnState)
    {
        if (ConnState)
        {
            mViewMsgNoDevice.setVisibility(View.GONE);
            mDummyView.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.VISIBLE);
        }
        else
        {
            mViewMsgNoDevice.setVisibility(View.VISIBLE);
            mDummyView.setVisibility(View.GONE);
            mScrollView.setVisibility(View.GONE);
        }
    }

    // Max. Scale Calculation for Seekbars
    private int maxScale(int Diff)
    {
        // Integer division happens first: S/10 is 1500 for 15000 and 800 for 8000, so Coeff is
        // (S/10 - S)/S³, which is -4e-9 for S = 15000.
        double Coeff = mCloudSumMax / 10 - mCloudSumMax;
        Coeff /= Math.pow(mCloudSumMax, 3);

        // A cubic drop from the total limit: Diff 0 gives 15001, Diff 7500 gives 15000 - 1687.5 =
        // 13313 after truncation and +1, and Diff 15000 gives 1501 (for S = 15000).
        double ExpectedScaleMax = Coeff * Math.pow(Diff, 3) + mCloudSumMax;
        return (int) ExpectedScaleMax + 1;
    }

    private void updateSeekbarBorders()
    {
        // The algebra reduces to HeightBase = scale - thickness and ThicknessBase = scale -
        // height. For S 15000, height 2000 and thickness 500: curDiff 12500, scale 7188, height
        // max 6688 rounded to 6600, thickness max 5188 rounded to 5100.
        int curDiff = mCloudSumMax - (mCloudHeightCurValue + mCloudThicknessCurValue);
        int seekbarSumMax = maxScale(curDiff);

        int HeightBase = mCloudHeightCurValue + curDiff - (mCloudSumMax - seekbarSumMax);
        int ThicknessBase = mCloudThicknessCurValue + curDiff - (mCloudSumMax - seekbarSumMax);

        // The max labels show the absolute limit rather than the seekbar range. In the same
        // example the height label reads min(14500, 12000) = 12000 and the thickness label 13000,
        // in feet when imperial.
        int absoluteHeightMax = Math.min(mCloudHeightCurValue + curDiff, mCloudHeightMax);
        int absoluteThicknessMax = mCloudThicknessCurValue + curDiff;

        // Rounding down to a multiple of 100 keeps the seekbar ends on values the step rules can
        // reach.
        ThicknessBase = ThicknessBase - (ThicknessBase % CLOUD_STEP_HIGH);
        HeightBase = HeightBase - (HeightBase % CLOUD_STEP_HIGH);

        mCloudHeightSeekbar.setMax(HeightBase);
        mCloudHeightMaxText.setText(String.format(Locale.ROOT,"%d", (mUseImperialUnits) ? metersToFeet(absoluteHeightMax) : absoluteHeightMax));
        mCloudThicknessSeekbar.setMax(ThicknessBase);
        mCloudThicknessMaxText.setText(String.format(Locale.ROOT, "%d", (mUseImperialUnits) ? metersToFeet(absoluteThicknessMax) : absoluteThicknessMax));
    }

    private void quantizeValues() // Round all values to multiples of 25 or 100
    {
        // Rounds down, never up. A sum of 4030 + 1000 = 5030 gives height 4025 and thickness 1000;
        // a sum of 6050 + 200 gives 6000 and 200.
        if ((mCloudHeightCurValue + mCloudThicknessCurValue) >= CLOUD_STEP_THRESHOLD)
        {
            mCloudHeightCurValue = mCloudHeightCurValue - (mCloudHeightCurValue % CLOUD_STEP_HIGH);
            mCloudThicknessCurValue = mCloudThicknessCurValue - (mCloudThicknessCurValue % CLOUD_STEP_HIGH);
        }
        else
        {
            mCloudHeightCurValue = mCloudHeightCurValue - (mCloudHeightCurValue % CLOUD_STEP_LOW);
            mCloudThicknessCurValue = mCloudThicknessCurValue - (mCloudThicknessCurValue % CLOUD_STEP_LOW);
        }

        // Both calls re-enter the seekbar listeners, which re-apply the min clamps and refresh the
        // text fields; callers clear mUserEvent first so those nested calls do not quantize again.
        mCloudHeightSeekbar.setProgress(mCloudHeightCurValue);
        mCloudThicknessSeekbar.setProgress(mCloudThicknessCurValue);
    }

    private void startMeasTask()
    {
        // A task that ended on an exception is replaced as well.
        if (mMeasTask == null || !mMeasTask.isAlive())
        {
            // A finished Thread cannot be started again, so a new MeasureTask is built; its
            // constructor needs mChsimDevice to be set.
            mMeasTask = new MeasureTask();
            mMeasTask.start();
        }
    }

    /**
     * Called from AsyncTask.onPreExecute, which runs on the UI thread, so this blocks for up to
     * one poll interval plus one query. If the join is interrupted, mMeasTask is kept and
     * startMeasTask will not create a new one while it runs.
     */
    private void stopAndWaitMeasTask()
    {
        try
        {
            if (mMeasTask != null && mMeasTask.isAlive())
            {
                // A flag is used instead of Thread.interrupt, so the poller finishes its current
                // query and sleep before it sees it.
                mMeasTask.mInterrupted = true;
                mMeasTask.join();
                // Cleared only after a completed join, so startMeasTask builds a fresh thread next
                // time.
                mMeasTask = null;
            }
        } catch (InterruptedException ignored) {}
    }

    private void measStateChanged(ArrayList<L2PUMB_ChannelValue> values)
    {
        // Called on the MeasureTask thread; all view updates are posted to the UI thread.
        mActivity.runOnUiThread(() -> {
            int Height = 0;
            int Thickness = 0;

            boolean[] Backlight = new boolean[3];
            // The previous write state is restored afterwards, so a read arriving during a drag or
            // preset change does not re-enable writes early.
            boolean lastWriteState = mWriteToDevice;
            mWriteToDevice = false; // To prevent automatically setting cloud values

            for (L2PUMB_ChannelValue val : values)
            {
                switch (val.ChannelID.intValue())
                {
                case PULSE_FREQUENCY_CHANNEL_ID:
                    // The raw pulse value is shown divided by 1000 with two decimals, for example
                    // 12345 becomes 12.35.
                    mPulseFrequencyValue.setText(String.format(Locale.ROOT, "%.2f", val.DataValue.getFloatValue() / 1000.0f));
                    break;
                case TEMPERATURE_CHANNEL_ID:
                    mTemperatureValue.setText(String.format(Locale.ROOT,"%.2f", val.DataValue.getFloatValue()));
                    break;
                case ATTENDED_TIME_CHANNEL_ID:
                    // Integer division truncates: a raw 7199 shows 1 and 7200 shows 2.
                    mAttendedTimeValue.setText(String.format(Locale.ROOT,"%d", val.DataValue.getIntValue() / 3600));
                    break;
                case CLOUD_HEIGHT_CHANNEL_ID:
                    Height = val.DataValue.getIntValue();
                    break;
                case CLOUD_THICKNESS_CHANNEL_ID:
                    Thickness = val.DataValue.getIntValue();
                    break;
                case CLOUD_BACKLIGHT_LED_CHANNEL_ID_0:
                    Backlight[0] = (val.DataValue.getIntValue() != 0);
                    break;
                case CLOUD_BACKLIGHT_LED_CHANNEL_ID_1:
                    Backlight[1] = (val.DataValue.getIntValue() != 0);
                    break;
                case CLOUD_BACKLIGHT_LED_CHANNEL_ID_2:
                    Backlight[2] = (val.DataValue.getIntValue() != 0);
                    break;
                }
            }

            // These setProgress calls run while mWriteToDevice is false, so the listeners only
            // clamp and display; a channel missing from the response sets the bar to 0, which the
            // listener raises to its minimum.
            mCloudHeightSeekbar.setProgress(Height);
            mCloudThicknessSeekbar.setProgress(Thickness);
            mCloudBacklightLEDs[0].setChecked(Backlight[0]);
            mCloudBacklightLEDs[1].setChecked(Backlight[1]);
            mCloudBacklightLEDs[2].setChecked(Backlight[2]);

            mWriteToDevice = lastWriteState;
            // After connect or a poller failure, the read values are searched for in the preset
            // list; with no match mInitRead stays true and the search repeats on the next read.
            if (mInitRead && mCloudPresetsSpinner != null) // Set spinner to default setting if exists
            {
                CloudPreset setting = new CloudPreset(Height, Thickness, Backlight);
                for (int i = 0; i < mCloudPresets.size(); ++i)
                {
                    if (setting.equals(mCloudPresets.get(i)))
                    {
                        updateSeekbarBorders();
                        // The spinner listener compares the selected preset with the current
                        // values before it writes anything.
                        mCloudPresetsSpinner.setSelection(i);
                        mInitRead = false;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Sends the current height, thickness and LED states of mChsimDevice, the device stored on
     * connect. Synchronized with the other write builders; the requests themselves run in a
     * background task.
     */
    private synchronized void setCloud()
    {
        BluetoothService service = mBTServiceConnection.getService();
        // Without a bound service or a connected station nothing is sent and no progress indicator
        // appears.
        if (service == null || service.getCurConnStation() == null)
            return;

        // The six requests are sent in array order within one task, so thickness is set to
        // CLOUD_HEIGHT_MIN_8K before the height write and then to its real value.
        final UMB_Request_CHSIM[] requests = {
                // Activate new height and thickness values
                UMB_Request_CHSIM.Gen_SetCloudThickness(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, new UInt16(CLOUD_HEIGHT_MIN_8K)),
                UMB_Request_CHSIM.Gen_SetCloudHeight(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, new UInt16(mCloudHeightCurValue)),
                UMB_Request_CHSIM.Gen_SetCloudThickness(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, new UInt16(mCloudThicknessCurValue)),
                // Set Backlight
                UMB_Request_CHSIM.Gen_SetCloudBacklight(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, 1, mCloudBacklightLEDs[0].isChecked()),
                UMB_Request_CHSIM.Gen_SetCloudBacklight(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, 2, mCloudBacklightLEDs[1].isChecked()),
                UMB_Request_CHSIM.Gen_SetCloudBacklight(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, 3, mCloudBacklightLEDs[2].isChecked())
        };

        // AsyncTask.execute queues tasks on the shared serial executor, so overlapping writes run
        // one after another.
        new writeCHSIMValue_AsyncTask().execute(requests);
    }

    /**
     * Asks the CHSIM device to store its current cloud settings. Unlike setCloud, it looks the
     * device up on the current station rather than using mChsimDevice.
     */
    private synchronized void saveCloudSettings()
    {
        BluetoothService service = mBTServiceConnection.getService();
        if (service == null || service.getCurConnStation() == null)
            return;

        BluetoothStation bluetoothStation = service.getCurConnStation();
        // A connected station without a CHSIM device leads to an early return, with no request and
        // no progress indicator.
        BluetoothStationDevice_CHSIM chsim = bluetoothStation.findDevice(BluetoothStationDevice_CHSIM.class);
        if (chsim == null)
            return;

        final UMB_Request_CHSIM writeReq = UMB_Request_CHSIM.Gen_SaveCloudSettings(chsim.UMBDeviceAddr, chsim.BTStation.UMBStationAddr);
        new writeCHSIMValue_AsyncTask().execute(writeReq);
    }

    /**
     * Sends a test-adjust request whose command byte is 0x10 when enabling and 0x11 when
     * disabling.
     */
    private synchronized void enableTestMode(boolean enabled)
    {
        BluetoothService service = mBTServiceConnection.getService();
        if (service == null || service.getCurConnStation() == null)
            return;

        BluetoothStation bluetoothStation = service.getCurConnStation();
        BluetoothStationDevice_CHSIM chsim = bluetoothStation.findDevice(BluetoothStationDevice_CHSIM.class);
        if (chsim == null)
            return;

        final UMB_Request writeReq = UMB_Request.Gen_TestAdjust(chsim.UMBDeviceAddr, chsim.BTStation.UMBStationAddr, (enabled) ? (byte) 0x10 : (byte) 0x11, UMB_Request.DummyByte);
        new writeCHSIMValue_AsyncTask().execute(writeReq);
    }

    /**
     * Same pattern as enableTestMode, with command bytes 0x33 and 0x34.
     */
    private synchronized void enableFreerunMode(boolean enabled)
    {
        BluetoothService service = mBTServiceConnection.getService();
        if (service == null || service.getCurConnStation() == null)
            return;

        BluetoothStation bluetoothStation = service.getCurConnStation();
        BluetoothStationDevice_CHSIM chsim = bluetoothStation.findDevice(BluetoothStationDevice_CHSIM.class);
        if (chsim == null)
            return;

        final UMB_Request writeReq = UMB_Request.Gen_TestAdjust(chsim.UMBDeviceAddr, chsim.BTStation.UMBStationAddr, (enabled) ? (byte) 0x33 : (byte) 0x34, UMB_Request.DummyByte);
        new writeCHSIMValue_AsyncTask().execute(writeReq);
    }

    /**
     * Both conversions truncate toward zero: 1000 ft gives 304 m, and 300 m gives 984 ft, so a
     * round trip can lose a unit.
     */
    private int feetToMeters(int feet) { return (int) (feet / 3.2808); }
    private int metersToFeet(int meters) { return (int) (meters * 3.2808); }

    /**
     * Runs one batch of write requests. onPreExecute and onPostExecute run on the UI thread, while
     * doInBackground runs on a worker thread.
     */
    private class writeCHSIMValue_AsyncTask extends AsyncTask<UMB_Request, Void, Boolean>
    {
        @Override protected void onPreExecute()
        {
            // The view may not exist yet, for example before onCreateView, so the indicator is
            // only updated when present.
            if (mUpdateProgress != null)
            {
                mUpdateProgress.setEnabled(true);
                mUpdateProgress.setVisibility(View.VISIBLE);
            }
            // Pause the measurement task while writing to the device
            stopAndWaitMeasTask();

        }

        /**
         * Every request is sent even after a failure; the result is false if the service is
         * missing or any response is null or invalid.
         */
        @Override protected Boolean doInBackground(UMB_Request... params)
        {
            BluetoothService service = mBTServiceConnection.getService();
            if (service == null)
                return false;
            boolean success = true;
            for (UMB_Request cmd : params)
            {
                UMB_Response resp = service.UMBQuery(cmd);
                if (resp == null || !resp.isValid())
                    success = false;
            }
            return success;
        }

        @Override protected void onPostExecute(Boolean success)
        {
            // A fragment that has left its activity neither shows the result nor polls again.
            if (!isAdded())
                return;
            if (!success)
            {
                String Msg = getResources().getString(R.string.error_set_new_value);
                SyncToast.showToast(getActivity(), Msg, Toast.LENGTH_SHORT);
            }
            if (mUpdateProgress != null)
            {
                mUpdateProgress.setEnabled(false);
                mUpdateProgress.setVisibility(View.INVISIBLE);
            }
            // Polling restarts after every write, whether it succeeded or not.
            startMeasTask();
        }
    }

    /**
     * Connects to BluetoothService
     */
    private static final class MyServiceConnection implements ServiceConnection
    {
        /**
         * Written by the bind callbacks and read from the UI, the write task and the broadcast
         * receiver; it is null before the bind completes and after a disconnect.
         */
        private BluetoothService mService = null;
        private final WeakReference<FragmentMeasureData> mFragment;

        MyServiceConnection(FragmentMeasureData fragment) { this.mFragment = new WeakReference<>(fragment); }

        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            final FragmentMeasureData fragment = mFragment.get();
            // If the fragment has already been collected, the service reference is not stored.
            if (fragment == null)
                return;
            mService = ((BluetoothService.BTConnServiceBinder) iBinder).getService();
        }

        @Override public void onServiceDisconnected(ComponentName componentName) { mService = null; }

        BluetoothService getService()
        {
            return mService;
        }

        boolean getConnState()
        {
            // An unbound service counts as disconnected.
            if (mService != null)
                return mService.getConnState();
            else
                return false;
        }
    }

    /**
     * Receives local broadcast events and updates the fragment.
     */
    private static final class MyBroadcastReceiver extends BroadcastReceiver
    {
        private final WeakReference<FragmentMeasureData> mFragment;

        public MyBroadcastReceiver(FragmentMeasureData fragment) { mFragment = new WeakReference<>(fragment); }

        @Override public void onReceive(Context context, Intent intent)
        {
            // If the fragment has already been collected, the broadcast is ignored.
            final FragmentMeasureData fragment = mFragment.get();
            if (fragment == null)
                return;

            final String action = intent.getAction();
            // === Check for Loss of Bluetooth connection ===
            if (action != null && action.equals(BluetoothService.INTENT_BT_CONNECTION_CHANGED))
            {
                // A missing extras Bundle is handled as a disconnect.
                final Bundle extras = intent.getExtras();
                // === Connected ===
                if (extras != null && extras.getBoolean(BluetoothService.EXTRA_CONN_STATE))
                {
                    // The controls are shown as soon as a connection is reported, even if no CHSIM
                    // device is found below.
                    fragment.showControls(true);

                    // Before the asynchronous bind completes there is no service to ask.
                    if (fragment.mBTServiceConnection.getService() == null)
                        return;
                    // Without a current station or a CHSIM device the poller is not started and
                    // the limits stay as they were.
                    BluetoothStation bluetoothStation = fragment.mBTServiceConnection.getService().getCurConnStation();
                    if (bluetoothStation == null)
                        return;

                    BluetoothStationDevice_CHSIM chsim = bluetoothStation.findDevice(BluetoothStationDevice_CHSIM.class);
                    if (chsim != null)
                    {
                        fragment.mChsimDevice = chsim;
                        // Limit starts at CLOUD_HEIGHT_MAX_8K and stays there only for an 8K
                        // device in meters: 8K metric gives 7500, 8K imperial 26200, other
                        // imperial 49200 and other metric 15000.
                        int Limit = CLOUD_HEIGHT_MAX_8K;
                        // Set so the first reads after connecting try to select the matching
                        // preset.
                        fragment.mInitRead = true;
                        if (fragment.mChsimDevice.ProjectID == BluetoothStationDevice_CHSIM.CHSIM_8K_PROJECTID)
                        {
                            fragment.mCloudSumMax = CLOUD_SUM_MAX_8K;
                            fragment.mCloudHeightMin = CLOUD_HEIGHT_MIN_8K;
                            fragment.mCloudHeightMax = CLOUD_HEIGHT_MAX_8K;
                            if (fragment.mUseImperialUnits)
                            {
                                Limit = CLOUD_SUM_MAX_8K_FT;
                                fragment.mCloudPresets = CloudPreset.getDefault8kFt();
                            }
                            else
                                fragment.mCloudPresets = CloudPreset.getDefault8kM();
                        }
                        else
                        {
                            fragment.mCloudSumMax = CLOUD_SUM_MAX;
                            fragment.mCloudHeightMin = CLOUD_HEIGHT_MIN;
                            fragment.mCloudHeightMax = CLOUD_HEIGHT_MAX;
                            if (fragment.mUseImperialUnits)
                            {
                                Limit = CLOUD_SUM_MAX_FT;
                                fragment.mCloudPresets = CloudPreset.getDefault15kFt();
                            }
                            else
                            {
                                Limit = CLOUD_SUM_MAX;
                                fragment.mCloudPresets = CloudPreset.getDefault15kM();
                            }
                        }
                        // Cleared so a leftover flag from an earlier button press does not make
                        // the first incoming read quantize and write.
                        fragment.mUserEvent = false;
                        // Limits typed input, in the displayed unit, to 0 through Limit; the
                        // seekbar max set here is narrowed later by updateSeekbarBorders.
                        fragment.mCloudHeightValue.setFilters(new InputFilter[] {new InputFilterMinMax("0", Integer.toString(Limit))});
                        fragment.mCloudHeightSeekbar.setMax(Limit);
                        fragment.mCloudThicknessValue.setFilters(new InputFilter[] {new InputFilterMinMax("0", Integer.toString(Limit))});
                        fragment.mCloudThicknessSeekbar.setMax(Limit);

                        // Without expert mode the first preset is dropped, so index 0 is a
                        // different entry in the spinner.
                        if (!fragment.mExpModeEnabled)
                            fragment.mCloudPresets.remove(0);

                        CloudPresetSpinnerAdapter presetAdapter = new CloudPresetSpinnerAdapter(fragment.mActivity, fragment.mCloudPresets);
                        fragment.mCloudPresetsSpinner.setAdapter(presetAdapter);
                        fragment.mCloudPresetsSpinner.setSelection(0);

                        // Enables polling and automatic writes before the poller starts, so its
                        // first loop queries immediately.
                        fragment.mWriteToDevice = true;
                        fragment.startMeasTask();
                    }
                } else
                // === Disconnected ===
                {
                    // Hides the controls and stops polling; the UI thread blocks until the
                    // poller's current query and sleep end.
                    fragment.showControls(false);
                    fragment.stopAndWaitMeasTask();
                }
            }
        }
    }

    /**
     * Polling thread started by startMeasTask and stopped through mInterrupted by
     * stopAndWaitMeasTask.
     */
    public class MeasureTask extends Thread
    {
        /**
         * Volatile because the UI thread sets it while this thread reads it in each loop.
         */
        public volatile boolean mInterrupted = false;
        UMB_Request mMeasRequest;

        MeasureTask()
        {
            final UInt16[] ch = new UInt16[] {
                    new UInt16(PULSE_FREQUENCY_CHANNEL_ID),
                    new UInt16(TEMPERATURE_CHANNEL_ID),
                    new UInt16(ATTENDED_TIME_CHANNEL_ID),
                    new UInt16(CLOUD_HEIGHT_CHANNEL_ID),
                    new UInt16(CLOUD_THICKNESS_CHANNEL_ID),
                    new UInt16(CLOUD_BACKLIGHT_LED_CHANNEL_ID_0),
                    new UInt16(CLOUD_BACKLIGHT_LED_CHANNEL_ID_1),
                    new UInt16(CLOUD_BACKLIGHT_LED_CHANNEL_ID_2)};

            // Built once per thread from mChsimDevice, which must already be set by the connection
            // handler.
            mMeasRequest = UMB_Request.Gen_ReadMultiChannelDataRequest(mChsimDevice.UMBDeviceAddr, mChsimDevice.BTStation.UMBStationAddr, ch);
        }

        @Override public void run()
        {
            try
            {
                while (!mInterrupted)
                {
                    // The loop keeps sleeping but skips the query while writes are paused, for
                    // example during a seekbar drag.
                    if (mWriteToDevice)
                    {
                        // Queries the station directly rather than through BluetoothService; an
                        // invalid or null response is skipped and polling continues.
                        final UMB_Response resp = mChsimDevice.BTStation.UMBQuery(mMeasRequest);
                        if (resp != null && resp.isValid())
                            measStateChanged(resp.getResponseData().getChannelValues());
                    }
                    // The sleep gives roughly one read per second plus query time, and bounds how
                    // long stopAndWaitMeasTask waits.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored)
            {
            } catch (Exception exc)
            {
                // Any other exception ends the thread and sets mInitRead, so preset matching runs
                // again once the next write or connect starts a new poller.
                mInitRead = true;
                exc.printStackTrace();
            }
        }
    }
}
