/*
 * Builds one row per audio clip from the list the host passed in. getView inflates or reuses an
 * audio_note_list row, names it by the clip's file name and wires its play and remove buttons.
 * Play goes through one MediaPlayer shared by all rows, so starting a clip releases the one before
 * it. Remove edits that same list object, so the host's list shrinks too, and then the host is
 * told by its exact class.
 */
package tech.lordanex.vonschedulernotes;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter for the audio clips of a note. Each row plays its clip, and its remove button drops the
 * row and tells the host fragment which position went.
 */
public class AudioNoteAdapter extends ArrayAdapter<AudioItemClass> {

    private ArrayList<AudioItemClass> itemList;
    private Fragment host;
    /**
     * Shared by every row and null until the first play; each play click releases it and makes a
     * new one.
     */
    MediaPlayer player;

    AudioNoteAdapter(FragmentActivity context, ArrayList<AudioItemClass> itemList, Fragment host) {
        super(context, R.layout.audio_note_list, itemList);
        this.itemList = itemList;
        this.host = host;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A reused row is rebound below, and its click listeners are replaced, so it never keeps
        // an old item's clip.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.audio_note_list, parent, false);
        }
        final AudioItemClass item = itemList.get(position);

        TextView name = convertView.findViewById(R.id.audio_name);
        ImageButton playBtn = convertView.findViewById(R.id.audio_play);
        ImageButton removeBtn = convertView.findViewById(R.id.audio_remove);

        // Only the last path segment is shown: "/sdcard/rec1.3gp" gives "rec1.3gp".
        name.setText(new File(item.path).getName());

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.release();
                player = new MediaPlayer();
                // prepare is synchronous, so start can follow at once; an IOException from the
                // path is logged and nothing plays.
                try {
                    player.setDataSource(item.path);
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    Log.e("AudioNoteAdapter", e.toString());
                }
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list changes first, then the adapter redraws, then the host hears the
                // removed position with the tag "AudioAdapter".
                itemList.remove(position);
                notifyDataSetChanged();
                // The class must match exactly, so a subclass of either fragment is not told.
                if (host.getClass() == AddQuickNoteFragment.class) {
                    ((AddQuickNoteFragment) host).onClickCalled(position, "AudioAdapter");
                } else if (host.getClass() == ViewQuickNoteFragment.class) {
                    ((ViewQuickNoteFragment) host).onClickCalled(position, "AudioAdapter");
                }
            }
        });
        return convertView;
    }
}
