/*
 * Backs the list of saved files with four parallel lists, indexed alike, that give each row its
 * path, date, length and thumbnail. Each bind sets a row up to open its file through the file
 * provider, to share it, and to delete it after confirmation. Deletion runs deleteVideo, which
 * removes the file and asks the media scanner to rescan, before the row's entries are dropped from
 * all four lists.
 */
package com.dalverex.timelab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    // Declared in the manifest; other apps get the saved files as content URIs through it.
    private static final String FILE_PROVIDER = "com.dalverex.timelab.fileprovider";

    /**
     * The constructor stores the caller's list references, not copies, so removals made here also
     * change the caller's lists.
     */
    private ArrayList<Bitmap> mbitmaps;
    private ArrayList<String> mtitles = new ArrayList<>();
    private ArrayList<String> mlengths = new ArrayList<>();
    private ArrayList<String> mdates = new ArrayList<>();
    private Context mContext;

    /**
     * The four lists must stay the same length, since getItemCount counts titles only and binding
     * reads every list at the same index.
     */
    public RecyclerViewAdapter(Context context, ArrayList<String> titles, ArrayList<String> dates, ArrayList<String> lengths, ArrayList<Bitmap> bitmaps) {
        mtitles = titles;
        mdates = dates;
        mlengths = lengths;
        mbitmaps = bitmaps;
        mContext = context;
    }

    @Override
    public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item, parent, false);
        return new RecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewAdapter.ViewHolder holder, final int position) {

        // Titles are full paths, and only the part after the last slash is shown, so a/b/clip.mp4
        // is displayed as clip.mp4.
        String[] files = mtitles.get(position).split("/");
        String file = files[files.length - 1];
        holder.vidTitle.setText(file);

        holder.thumnail.setImageBitmap(mbitmaps.get(position));
        holder.vidDate.setText(mdates.get(position));
        holder.vidLength.setText(mlengths.get(position));

        // A new delete dialog is built on every bind, carrying the full path and this bind's
        // position.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The file is deleted first, then the same index is removed from all four
                        // lists to keep them aligned. A file that stays keeps its row.
                        if (!deleteVideo(mtitles.get(position))) {
                            MainActivity0.utilities.print("Could not delete " + mtitles.get(position), mContext);
                            return;
                        }
                        mtitles.remove(position);
                        mdates.remove(position);
                        mlengths.remove(position);
                        mbitmaps.remove(position);


                        // notifyDataSetChanged rebinds the visible rows, so their listeners
                        // capture indexes that match the shifted lists.
                        notifyItemRemoved(position);
                        notifyDataSetChanged();

                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setTitle("Delete?");
        builder.setMessage("Press OK to delete " + mtitles.get(position));

        AlertDialog alertDelete = builder.create();

        holder.parentLayout.setOnClickListener(view -> {


            File savedFile = new File(mtitles.get(position));
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(savedFile.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            if (mimeType == null) mimeType = "*/*";
                Uri fileUri = FileProvider.getUriForFile(mContext, FILE_PROVIDER, savedFile);
                Intent openIntent = new Intent(Intent.ACTION_VIEW, fileUri);
                openIntent.setDataAndType(fileUri, mimeType);
                // The grant lets the receiving app read the content URI without holding storage
                // permission itself.
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            mContext.startActivity(openIntent);

        });

        holder.imgDelete.setOnClickListener(view -> {

            alertDelete.show();

        });

        holder.imgShare.setOnClickListener(view -> {

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);

                // Images go through the media store to get a content URI, while .mp4 files go
                // through the file provider. Other types still open the chooser, but with no stream.
                if (mtitles.get(position).endsWith(".jpg")){
                    sharingIntent.setType("image/jpg");
                    try{
                        // Every share inserts a new entry into the media store. A failed insert
                        // gives null, and the chooser then opens with no stream.
                        String imageUri = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), mtitles.get(position), "img", "Identified image");
                        if (imageUri != null) sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                        else MainActivity0.utilities.print("Could not add the image to the gallery", mContext);
                    }
                    catch (FileNotFoundException e) {MainActivity0.utilities.print(e.toString(),mContext);}
                }
                else if (mtitles.get(position).endsWith(".mp4")){
                    sharingIntent.setType("video/mp4");
                    // The grant flag below gives the receiving app read access to this content
                    // URI.
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, FILE_PROVIDER, new File(mtitles.get(position))));
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else {
                    MainActivity0.utilities.print("file type unsupported",mContext);
                }
                mContext.startActivity(Intent.createChooser(sharingIntent, "Share via"));

        });

    }


    @Override
    public int getItemCount() {
        return mtitles.size();
    }

    /**
     * Looks up the row's views once, so each bind only sets their content and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView thumnail;
        TextView  vidTitle;
        TextView  vidDate;
        TextView  vidLength;
        RelativeLayout parentLayout;
        ImageView imgDelete;
        ImageView imgShare;

        public ViewHolder(View itemView) {
            super(itemView);
            thumnail = itemView.findViewById(R.id.imgView);
            vidTitle = itemView.findViewById(R.id.textVideoTitle);
            vidDate = itemView.findViewById(R.id.textVideoDate);
            vidLength = itemView.findViewById(R.id.textVideoLength);
            parentLayout = itemView.findViewById(R.id.parent_layout);
            imgShare = itemView.findViewById(R.id.share);
            imgDelete = itemView.findViewById(R.id.delete);
        }
    }

    /**
     * Returns false when the file is missing or the delete fails, which keeps the row; only a real
     * deletion triggers the rescan.
     */
    public boolean deleteVideo(String path){
        File file = new File(path);
        boolean deleted = false;
        if (file.exists()){
            deleted = file.delete();
            if (deleted) {
                scanMedia(path);
            }
            return deleted;
        }
        return deleted;
    }

    /**
     * Broadcasts a scan request for the removed path so the media store can drop its entry for the
     * file.
     */
    private void scanMedia(String path){
        Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        mContext.sendBroadcast(intent);
    }

}
