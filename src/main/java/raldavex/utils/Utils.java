/*
 * Static helpers for formatting a version number, looking up resources by name or id, and sizing a
 * ListView to fit all of its rows.
 */
package raldavex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utils
{
    /**
     * The version carries one decimal digit: 23 gives "2.3" and 105 gives "10.5".
     */
    public static String getVersionString(int version)
    {
        return String.format("%d.%d", version / 10, version % 10);
    }

    /**
     * getIdentifier returns 0 when no drawable of that name exists in the app's package.
     */
    public static int getAndroidDrawableID(Context context, String id)
    {
        Resources res = context.getResources();
        return res.getIdentifier(id, "drawable", context.getPackageName());
    }

    public static int getAndroidStringID(Context context, String id)
    {
        Resources res = context.getResources();
        return res.getIdentifier(id, "string", context.getPackageName());
    }

    /**
     * Returns the bare entry name of the resource, without its type or package.
     */
    public static String getResStringKey(Context context, int id)
    {
        Resources res = context.getResources();
        return res.getResourceEntryName(id);
    }

    public static String getResStringVal(Context context, int id)
    {
        Resources res = context.getResources();
        return res.getString(id);
    }

    /**
     * Measures every adapter row and fixes the list height to their sum plus the dividers, so the
     * list needs no scrolling of its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Rows may be as wide as the list is now. Before the first layout getWidth() is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // No recycled view is passed, so every row is built anew just for measuring.
            view = listAdapter.getView(i, null, listView);

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between rows: 3 rows of 40 with divider 2 give 124. An empty adapter gives
        // 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        params.width = View.MeasureSpec.getSize(desiredWidth);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
