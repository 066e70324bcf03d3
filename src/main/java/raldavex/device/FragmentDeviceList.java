package raldavex.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * List fragment showing the known Bluetooth stations; the hosting activity must implement
 * FragmentDeviceListInterface to receive clicks.
 */
public class FragmentDeviceList extends ListFragment
{
	
	private static final String TAG = "FragmentDeviceList";
	
	public interface FragmentDeviceListInterface {
		void onDeviceClick(BluetoothStation station);
	}
	
	private FragmentDeviceListInterface mFragmentDeviceListInterface;
	private ListAdapter mCustomAdapter;
	private final ArrayList<BluetoothStation> mDeviceList = new ArrayList<>();
	
	public static FragmentDeviceList newInstance(ArrayList<BluetoothStation> deviceList) {
		FragmentDeviceList f = new FragmentDeviceList();
		if( deviceList != null ) {
			f.mDeviceList.clear();
			f.mDeviceList.addAll(deviceList);
		}
		return f;
	}
	
	/**
	 * Replaces the shared list in place so the adapter, which holds this same list, sees the
	 * change. stationList must not be null. The notify is posted to the UI thread because this may
	 * be called from another thread; without a view there is no adapter to notify, and
	 * onActivityCreated wraps the list again.
	 */
	public synchronized void handleDeviceListUpdate(final ArrayList<BluetoothStation> stationList ) {
		mDeviceList.clear();
		mDeviceList.addAll(stationList);
		final ListAdapter adapter = mCustomAdapter;
		if( adapter != null )
			getActivity().runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
		
	}
	
	@Override
	public void onAttach(final Context context) {
		try {
			mFragmentDeviceListInterface = ((FragmentDeviceListInterface)context);
		}catch (final ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement FragmentDeviceListInterface");
		}
		super.onAttach(context);
	}
	
	@Override
	public void onDetach() {
		mFragmentDeviceListInterface = null;
		super.onDetach();
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps mDeviceList itself, not a copy, so every later clear and addAll shows
		// up after notifyDataSetChanged.
		mCustomAdapter = new ListAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, mDeviceList);
		setListAdapter(mCustomAdapter);
	}
	
	@Override
	public void onDestroyView()
	{
		// Dropped with the view so the old list view is not kept alive after it is destroyed.
		mCustomAdapter = null;
		super.onDestroyView();
	}
	
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Guards against a click arriving while the list is briefly empty during an update.
		if( !mDeviceList.isEmpty() ) {
			final BluetoothStation station = mDeviceList.get(position);
			mFragmentDeviceListInterface.onDeviceClick(station);
		}
	}
	
	/**
	 * Shows each station's text in black when connected and in gray otherwise.
	 */
	public class ListAdapter extends ArrayAdapter<BluetoothStation>
	{
		public ListAdapter(final Context context, final int textViewResourceId, final List<BluetoothStation> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// Rows are inflated from simple_list_item_1, whatever layout id was passed to the
				// constructor.
				convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			}
			
			// Get the data item for this position
			final BluetoothStation station = getItem(position);
			if( station != null ) {
				final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				if( textView != null ) {
					textView.setText(BluetoothStation.toString(station));
					if( station.isConnected() )
						textView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
					else
						textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
				}
			}
			
			// Return the completed view to render on screen
			return convertView;
		}
	}
	
}
