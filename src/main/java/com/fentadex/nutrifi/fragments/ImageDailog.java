/*
 * Shows the image at a stored file path in a plain dialog whose only view is an ImageView.
 */
package com.fentadex.nutrifi.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** A dialog that shows an image file. */
public class ImageDailog {

    private final Context mContext;
    private final String mPath;

    public ImageDailog(Context context, String path) {
        mContext = context;
        mPath = path;
    }

    public void showImageDialog() {
        ImageView imageView = new ImageView(mContext);
        // decodeFile returns null when the file is missing or is not an image, which leaves the
        // dialog empty instead of failing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(mPath));
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(imageView);
        dialog.show();
    }
}
