/*
 * Holds a road-condition code with its display color and name, converts it into `ContentValues`,
 * and shows a popup legend of colors and names for a group of conditions. `showLegendPopup`
 * inflates one row per entry, sizes the popup to its measured content, and places it at the host
 * view's screen position. A touch on the popup dismisses it.
 */
package raldavex.measure;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class RoadCondition {

    private int mRC;
    private int mColor;
    private String mName;

    public RoadCondition(int RC, int color, String name){
        this.mRC = RC;
        this.mColor = color;
        this.mName = name;
    }

    public int getRC() {
        return mRC;
    }

    public void setRC(int RC) {
        this.mRC = RC;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * The keys `RC`, `color` and `name` must match the database column names.
     */
    public static ContentValues createContentValues(RoadCondition rc) {
        ContentValues content = new ContentValues();

        content.put("RC", rc.mRC);
        content.put("color", rc.mColor);
        content.put("name", rc.mName);

        return content;
    }

    public static void showLegendPopup(AppCompatActivity context, ArrayList<RoadCondition> rcGroup, View hostView){
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_colormapping, null);
        LinearLayout ll = popupView.findViewById(R.id.popup_colormapping_container);
        // Rows are added in list order, so the legend shows the conditions in the order the caller
        // supplies them; an empty list gives a popup with no rows.
        for(RoadCondition rc: rcGroup){
            View item_rl = LayoutInflater.from(context).inflate(R.layout.item_colormap, null);
            ImageView color = item_rl.findViewById(R.id.colormap_item_color);
            TextView text = item_rl.findViewById(R.id.colormap_item_text);
            color.setBackgroundColor(rc.getColor());
            text.setText(rc.getName());
            ll.addView(item_rl);
        }
        // Measuring with no size limit lets the content take its natural size, so the popup can be
        // created with exact width and height values.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();
        final PopupWindow popupWindow = new PopupWindow(popupView, popupWidth, popupHeight);

        // A click anywhere on the popup content closes it.
        popupView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                popupWindow.dismiss();
            }
        });
        // Lets touches outside the popup reach the window, which dismisses the popup when tapped
        // outside.
        popupWindow.setOutsideTouchable(true);

        // A touch going down on the popup dismisses it at once and consumes the event. A touch
        // going up triggers a click, and returning false lets normal handling continue.
        popupWindow.setTouchInterceptor(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    popupWindow.dismiss();
                    return true;
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    v.performClick();
                }
                return false;
            }
        });
        // A transparent background leaves only the inflated layout visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int[] positionHost = new int[2];
        hostView.getLocationOnScreen(positionHost);

        // With both offsets at zero, the popup's top-left corner lands exactly on the host view's
        // top-left corner.
        int OFFSET_POPUP_X = 0;
        int OFFSET_POPUP_Y = 0;

        // With top-start gravity, the x and y values are screen offsets from the top-left, so they
        // match the coordinates from `getLocationOnScreen`.
        popupWindow.showAtLocation(hostView, Gravity.TOP|Gravity.START, positionHost[0] + OFFSET_POPUP_X, positionHost[1] + OFFSET_POPUP_Y);
    }
}
