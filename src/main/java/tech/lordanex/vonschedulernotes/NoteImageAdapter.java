/*
 * Supplies a RecyclerView with note image thumbnails from a list of NoteImageItem that the caller
 * passes in. An item with a null path is drawn as an add tile, and a tap on it asks the host
 * fragment to open its picture dialog. Any other item shows a 100 by 100 thumbnail that, when
 * tapped, opens ShowImageFragment in fragmentContainer and hides contentContainer. The remove
 * button deletes the item from the shared list first and only then passes the position to the
 * host's onClickCalled, so the host sees a list that has already changed.
 */
package tech.lordanex.vonschedulernotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class NoteImageAdapter extends RecyclerView.Adapter<NoteImageAdapter.MyViewHolder> {

    /**
     * Holds the very list object the caller passed in, so removals here also change it for the
     * caller.
     */
    private List<NoteImageItem> horizontalList;
    private Fragment host;
    /**
     * View ids in the host's activity: contentContainer is hidden while an image is shown and
     * passed to ShowImageFragment, and fragmentContainer receives that fragment.
     */
    private int contentContainer, fragmentContainer;
    Context context;

    class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView, removeBtn;

        MyViewHolder(View view){
            super(view);

            imageView = view.findViewById(R.id.note_adapter_image);
            removeBtn = view.findViewById(R.id.removeBtn);
        }
    }

    /**
     * The host is a Fragment, and its exact class decides which of its callbacks run.
     */
    NoteImageAdapter(List<NoteImageItem> horizontalList, Context context, Fragment host, int contentContainer, int fragmentContainer){
        this.horizontalList = horizontalList;
        this.context = context;
        this.host = host;
        this.contentContainer = contentContainer;
        this.fragmentContainer = fragmentContainer;
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from (viewGroup.getContext ()).inflate (R.layout.note_image_list, viewGroup, false);
        return new MyViewHolder (itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, final int position) {
        final NoteImageItem horizontalListModel = horizontalList.get (position);

        // A null path marks the add tile, which hides its remove button. getClass() equality
        // matches exact classes only, so a quick-note host or a subclass of the listed fragments
        // gets no call.
        if(horizontalListModel.image == null) {
            myViewHolder.removeBtn.setVisibility(View.GONE);
            myViewHolder.imageView.setImageResource (R.drawable.ic_action_create);
            myViewHolder.imageView.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    if(host.getClass() == AddEventFragment.class){
                        ((AddEventFragment)host).showPictureDialog();
                    }else if(host.getClass() == AddReminderFragment.class){
                        ((AddReminderFragment)host).showPictureDialog();
                    }else if(host.getClass() == ViewEventFragment.class){
                        ((ViewEventFragment)host).showPictureDialog();
                    }else if(host.getClass() == ViewReminderFragment.class){
                        ((ViewReminderFragment)host).showPictureDialog();
                    }
                }
            });
        }else{
            // A holder that showed the add tile may be reused for an image.
            myViewHolder.removeBtn.setVisibility(View.VISIBLE);
            File imageFile = new File(horizontalListModel.image);
            // A missing file sets no bitmap, so the image view keeps whatever drawable it already
            // had.
            if (imageFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                // The decoded bitmap is scaled to a fixed 100 by 100 pixels, so the aspect ratio
                // is not kept. A file that is no image decodes to null and shows no thumbnail.
                if (myBitmap != null) {
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(myBitmap,100, 100, true);

                    myViewHolder.imageView.setImageBitmap(resizedBitmap);
                }
            }

            myViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ShowImageFragment fragment = new ShowImageFragment();
                    // requireNonNull fails at once if the host fragment is no longer attached to
                    // an activity.
                    FragmentTransaction fragmentTransaction = Objects.requireNonNull(host.getActivity()).getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
                    fragmentTransaction.replace(fragmentContainer, fragment);
                    fragment.setImage(Uri.parse("file://" + horizontalListModel.image));
                    fragment.setParent(contentContainer);
                    host.getActivity().findViewById(contentContainer).setVisibility(View.GONE);

                    fragmentTransaction.show(fragment);
                    fragmentTransaction.commit();


                }
            });
        }

        myViewHolder.removeBtn.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // position is the index captured when this holder was bound. The range rebind
                // below makes the following items capture their shifted indexes; for example,
                // removing index 1 of four items moves the old 2 and 3 to 1 and 2.
                horizontalList.remove (position);
                // let your adapter know about the changes
                // and reload view.
                notifyItemRemoved (position);
                notifyItemRangeChanged(position, horizontalList.size());
                // Quick-note hosts get a second argument naming this adapter as the caller, and a
                // host class not listed here is told nothing.
                if(host.getClass() == AddEventFragment.class){
                    ((AddEventFragment)host).onClickCalled(position);
                }else if(host.getClass() == AddReminderFragment.class){
                    ((AddReminderFragment)host).onClickCalled(position);
                }else if(host.getClass() == AddQuickNoteFragment.class){
                    ((AddQuickNoteFragment)host).onClickCalled(position, "ImageAdapter");
                }else if(host.getClass() == ViewEventFragment.class){
                    ((ViewEventFragment)host).onClickCalled(position);
                }else if(host.getClass() == ViewReminderFragment.class){
                    ((ViewReminderFragment)host).onClickCalled(position);
                }else if(host.getClass() == ViewQuickNoteFragment.class){
                    ((ViewQuickNoteFragment)host).onClickCalled(position, "ImageAdapter");
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return horizontalList.size ();
    }
}
