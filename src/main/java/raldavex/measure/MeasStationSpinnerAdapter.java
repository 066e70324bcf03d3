/*
 * Spinner adapter over a list of stations. It shows each station's name in black, both in the
 * closed spinner and in its dropdown, and can find the position of a station from its ID.
 */
package raldavex.measure;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MeasStationSpinnerAdapter extends ArrayAdapter<MeasStation>{

    private final List<MeasStation> mItems;
    private final LayoutInflater mInflater;

    public MeasStationSpinnerAdapter(Context context, List<MeasStation> items){
        super(context, android.R.layout.simple_dropdown_item_1line,items);
        mItems = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Lets ArrayAdapter build or recycle the dropdown row. It then overwrites the text with
        // the station name, because ArrayAdapter would otherwise show the object's toString().
        View view = super.getView(position, convertView, parent);
        if(view == null) view = new TextView((getContext()));
        ((TextView)view).setTextColor(Color.BLACK);
        ((TextView)view).setText(mItems.get(position).Name);
        return view;
    }

    @Override
    public MeasStation getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates the platform spinner item layout only when there is no view to recycle, then
        // sets the text of its text1 view.
        if (convertView == null) {
            // This a new view we inflate the new layout
            convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        }
        TextView sp = (TextView) convertView.findViewById(android.R.id.text1);
        sp.setTextColor(Color.BLACK);
        sp.setText(mItems.get(position).Name);
        return convertView;
    }

    /**
     * Linear scan that returns the position of the first station with a matching ID, or -1 when
     * none matches.
     */
    public int findPosition(int stationID){
        for(MeasStation station:mItems){
            if(station.StationID == stationID)
                return this.getPosition(station);
        }
        return -1;
    }
}
