/*
 * Binds each rudiment row to a list item showing its number, name, image and favorite star, and
 * toggles the favorite flag in the data when the star is tapped. The name and image come from
 * arrays indexed by the row id, and only the favorite flag is read from the cursor.
 */
package com.renrobex.drumate.adapter;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrobex.drumate.R;
import com.renrobex.drumate.data.RudimentContract;
import com.renrobex.drumate.data.RudimentContract.RudimentEntry;

public class RudimentCursorAdapter extends CursorAdapter {

    private static final String TAG = "RudimentCursorAdapter";

    public RudimentCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_rudiment, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // The id indexes the nameResources and imageResources arrays, so it must lie within both.
        // The shown number is id + 1, so id 0 shows as 1.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));

        final String name = context.getString(RudimentContract.nameResources[id]);
        final int imageRes = RudimentContract.imageResources[id];
        final int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));

        ((TextView) view.findViewById(R.id.rudiment_item_name)).setText(context.getString(R.string.rudiment_list_name, id + 1, name));
        ((ImageView) view.findViewById(R.id.rudiment_item_image)).setImageResource(imageRes);

        // A yellow star shows only for FAVORITE; any other value shows grey.
        final int img = favorite == RudimentEntry.FAVORITE ? R.drawable.ic_yellow_star : R.drawable.ic_grey_star;
        ImageView favoriteImage = view.findViewById(R.id.rudiment_item_star_image);
        favoriteImage.setImageResource(img);

        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles from the value read at bind time, so FAVORITE becomes NOT_FAVORITE and
                // anything else becomes FAVORITE.
                final int storeFavoriteState = favorite == RudimentEntry.FAVORITE
                        ? RudimentEntry.NOT_FAVORITE : RudimentEntry.FAVORITE;

                Uri uri = ContentUris.withAppendedId(RudimentContract.RudimentEntry.CONTENT_URI, id);
                ContentValues cv = new ContentValues();
                cv.put("favorite", storeFavoriteState);

                context.getContentResolver().update(uri, cv, null, null);
            }
        });
    }
}
