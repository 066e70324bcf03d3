/*
 * Renders CloudPreset entries in a spinner, using one custom row layout for both the closed view
 * and the drop-down list; each row shows name, height and thickness descriptions, and hides the
 * PBL text and icon when the preset's PBL description is empty.
 */
package raldavex.app.chsimapp.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import raldavex.app.chsimapp.R;

public class CloudPresetSpinnerAdapter extends ArrayAdapter<CloudPreset> {

    private final LayoutInflater mInflater;

    public CloudPresetSpinnerAdapter(Context ctx, List<CloudPreset> values){
        // The built-in layout id given to the superclass does not shape the rows, since both view
        // methods are overridden to inflate listitem_cloudpreset.
        super(ctx, android.R.layout.simple_dropdown_item_1line, values);
        mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getDropDownView(int position, View cnvtView, ViewGroup parent)
    {
        // Delegating makes the open list rows look the same as the selected item.
        return getView(position, cnvtView, parent);
    }

    public View getView(int pos, View cnvtView, ViewGroup parent)
    {
        if (cnvtView == null) {
            // Inflated with a null parent, so the root layout parameters of the row XML are
            // ignored; recycled views skip this step.
            cnvtView = mInflater.inflate(R.layout.listitem_cloudpreset, null);
        }
        // Every text and both visibilities are set on each call, so a recycled row never keeps
        // values from a previous preset.
        CloudPreset preset = this.getItem(pos);
        TextView view = (TextView)cnvtView.findViewById(R.id.cloud_name);
        view.setText(String.valueOf(preset.Name));
        view = (TextView)cnvtView.findViewById(R.id.cloud_height);
        view.setText(preset.CloudHeightDesc);
        view = (TextView)cnvtView.findViewById(R.id.cloud_thick);
        view.setText(preset.CloudThicknessDesc);
        view = (TextView)cnvtView.findViewById(R.id.cloud_pbl);
        view.setText(preset.CloudPBLDesc);
        view.setVisibility((preset.pblVisible()?View.VISIBLE:View.GONE));
        ImageView image = (ImageView)cnvtView.findViewById(R.id.imageViewPbl);
        image.setVisibility((preset.pblVisible()?View.VISIBLE:View.GONE));

        return cnvtView;
    }
}
