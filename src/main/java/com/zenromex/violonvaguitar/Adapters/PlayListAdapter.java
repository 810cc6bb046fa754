/*
 * Shows a list of Song items as list_row_playlist rows with a thumbnail read from a local file,
 * the artist and name, and an options spinner. A row click reports the song and its position. A
 * spinner pick reports the song, the chosen entry and the holder's position through the same
 * listener. One flag shared by all rows lets a selection through only after a touch on some
 * spinner, because every bind sets a new spinner adapter and that can fire a selection on its own.
 */
package com.zenromex.violonvaguitar.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenromex.violonvaguitar.Entities.Song;
import com.zenromex.violonvaguitar.R;
import com.zenromex.violonvaguitar.Views.MySpinner;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PlayListAdapter extends RecyclerView.Adapter<PlayListAdapter.PlayListViewHolder> {

   public static final String TAG=PlayListAdapter.class.getSimpleName();

    private ArrayList<Song> mSongs;
   private Context mContext;
   private LayoutInflater mInflater;
   private OnItemClickListener listener;
   /**
    * Spinners fire onItemSelected when an adapter is set, so these callbacks are ignored unless a
    * spinner has been touched. The flag is cleared at the pick and at each bind, so rows bound later
    * stay quiet.
    */
   private boolean isSpinnerTouched = false;

    public PlayListAdapter(Context context, ArrayList<Song> songs){
        mContext=context;
        // Kept by reference; binds and clicks index it directly.
        mSongs=songs;
        mInflater = LayoutInflater.from(context);

    }


    @Override
    public PlayListViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.list_row_playlist, parent, false);
        return new PlayListViewHolder(view);
    }

    @Override
    public void onBindViewHolder( PlayListViewHolder holder, int position) {

        // The listener built below keeps this Song, so a pick reports the song last bound to this
        // holder.
        Song song = mSongs.get(position);
        setupValues(holder,song);
        // A touch that became a scroll set the flag; the rows bound now were not picked from.
        isSpinnerTouched = false;
        // Returning false leaves the touch to the spinner so it still opens its drop-down; the
        // flag is shared by the whole adapter, not kept per row.
        holder.mSpinner.setOnTouchListener((v,event)->{
            isSpinnerTouched = true;
            return false;
        });
        // A fresh listener replaces the one from the holder's previous bind, so a recycled row
        // reports its current song.
        holder.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setText(null);
                // The label is already cleared at this point, so even an ignored selection leaves
                // the closed spinner blank.
                if (!isSpinnerTouched) {
                    return;
                }
                // Cleared so that the next selection made without a touch is ignored again.
                isSpinnerTouched = false;
                // The item is one of the strings built in setupSpinner.
                final Object item = parent.getItemAtPosition(position);
                if (item != null && listener != null) {
                    // The position can be NO_POSITION if the row has no current position; it is
                    // passed on as given.
                    listener.onItemOption(song,item,holder.getAdapterPosition());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



    }

    @Override
    public int getItemCount() {
        return mSongs.size();

    }


    public class PlayListViewHolder extends RecyclerView.ViewHolder {

        private TextView mName_song;
        private TextView mArtist_song;
        private ImageView mIcon_song;
        private ImageView mBorder;
        private MySpinner mSpinner;


        public PlayListViewHolder( final View itemView) {
            super(itemView);

            
            mName_song = itemView.findViewById(R.id.mName_song);
            mArtist_song = itemView.findViewById(R.id.mArtist_song);
            mIcon_song = itemView.findViewById(R.id.mIcon_song);
            mBorder = itemView.findViewById(R.id.mBorder);
            mSpinner = itemView.findViewById(R.id.mSpinner);


            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(mSongs.get(position),position);
                }
            });
  
  
  
        }
    }

    private void setupValues(PlayListViewHolder holder, Song song) {

            // The thumbnail is a local file path, not a URL; a failed load shows the thumbnail
            // drawable.
            Picasso.get().load(new File(song.getThumbnail())).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(holder.mIcon_song);
            holder.mArtist_song.setText(song.getArtist());
            holder.mName_song.setText(song.getName());

            // Songs with non-empty data get two options, and those with empty data also get
            // delete. getData must not return null.
            boolean isUserSong = !song.getData().isEmpty();
            setupSpinner(holder, isUserSong);
    }

    private void setupSpinner(PlayListViewHolder holder, boolean isUserSong) {
        String[] spinnerArray;
        if (isUserSong) {
            spinnerArray = new String[]{
                    mContext.getString(R.string.share),
                    mContext.getString(R.string.ringtone)
            };
        } else {
            spinnerArray = new String[]{
                    mContext.getString(R.string.share),
                    mContext.getString(R.string.ringtone),
                    mContext.getString(R.string.delete)
            };
        }
        // A new adapter is made on every bind, and setting it is what can fire the untouched
        // selection that onBindViewHolder filters out.
        ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(mContext, R.layout.spinner_text, spinnerArray);
        holder.mSpinner.setAdapter(mAdapter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * onItemOption gets the chosen spinner string as an Object.
     */
    public interface OnItemClickListener {
        void onItemClick(Song song, int position);
        void onItemOption(Song song, Object object, int position);

    }
}
