/*
 * Shows one upload's image in a dialog whose Retry, Delete and OK buttons each report the same
 * request code to a different listener method: onPositive, onNegative and onNeutral. The image is
 * handed over in a field rather than through arguments. On save it is compressed to JPEG bytes in
 * the state Bundle, and it is decoded again when the dialog is recreated.
 */
package com.lanralor.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanralor.mobile.resources.ResourceIds;
import com.lanralor.mobile.resources.ResourceLayouts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Dialog showing an upload's image with Retry, Delete and OK buttons.
 */
public class UploadEditDialogFragment extends MessageDialogFragment {
    /**
     * Set by newInstance or decoded from saved state. When null, the image view keeps whatever the
     * layout gives it.
     */
    private Drawable image;

    public static UploadEditDialogFragment newInstance(
            int id, final String itemTitle, BitmapDrawable image, DialogListener listener) {
        UploadEditDialogFragment frag = new UploadEditDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLE", itemTitle);
        args.putInt("ID", id);
        frag.setArguments(args);
        frag.image = image;
        frag.listener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("TITLE");
        int id = getArguments().getInt("ID");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(ResourceLayouts.dialog_upload_edit, null);
        builder.setView(dialogView);
        builder.setTitle(title);
        builder.setPositiveButton("Retry", new RetryClickListener(this, id));
        builder.setNegativeButton("Delete", new DeleteClickListener(this, id));
        builder.setNeutralButton("OK", new OkClickListener(this, id));
        // A saved image replaces the one given to newInstance. positiveEnabled is restored from
        // the same Bundle.
        if (savedInstanceState != null) {
            byte[] imageData = savedInstanceState.getByteArray("DRAWABLE");
            if (imageData != null) {
                ByteArrayInputStream is = new ByteArrayInputStream(imageData);
                // Decodes the JPEG bytes written by onSaveInstanceState into a new BitmapDrawable.
                image = new BitmapDrawable(getResources(), is);
            }
            positiveEnabled = savedInstanceState.getBoolean("POSITIVE");
        }
        AlertDialog dlg = builder.create();
        // The image is applied after any restore, so a recreated dialog shows the decoded copy.
        if (image != null)
        ((ImageView) dialogView.findViewById(ResourceIds.image1)).setImageDrawable(image);
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Store a copy of the drawable to the bundle
        if (image != null) {
            // The buffer starts at 5 KB and grows as needed. The cast holds because both
            // newInstance and the restore path produce a BitmapDrawable. JPEG at quality 100 still
            // drops any transparency.
            ByteArrayOutputStream os = new ByteArrayOutputStream(5 * 1024);
            ((BitmapDrawable) image).getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
            out.putByteArray("DRAWABLE", os.toByteArray());
        }
        super.onSaveInstanceState(out);
    }

}
