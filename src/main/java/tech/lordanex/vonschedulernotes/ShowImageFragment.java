/*
 * Shows one image Uri full size and, on close, makes the hidden view visible again and removes
 * itself. setImage and setParent must both be called before the view is created, because
 * onViewCreated reads image and the close handler reads parent.
 */
package tech.lordanex.vonschedulernotes;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Objects;

/**
 * Shows one image full size over a hidden view. Closing shows that view again and removes this
 * fragment.
 */
public class ShowImageFragment extends Fragment {
    /**
     * Set through setImage; a null Uri leaves the ImageView with no image.
     */
    Uri image;
    /**
     * The id of the view hidden while the image shows.
     */
    int parent;

    public ShowImageFragment() {
        // Required empty public constructor
    }

    public void setImage(Uri uri) {
        image = uri;
    }

    /**
     * The id is looked up in the activity's whole view tree, not in this fragment's view.
     */
    public void setParent(int viewId) {
        parent = viewId;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ImageView) view.findViewById(R.id.show_image)).setImageURI(image);
        ImageButton closeBtn = view.findViewById(R.id.show_image_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second tap from committing a second remove.
                v.setEnabled(false);
                Objects.requireNonNull(getActivity()).findViewById(parent).setVisibility(View.VISIBLE);
                // remove, not hide, so the fragment leaves the manager.
                Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(ShowImageFragment.this).commit();
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
