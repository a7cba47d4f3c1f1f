package tech.lordanex.vonschedulernotes;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Lets the user add invitees by name and e-mail and remove them with a tap. Done hands the list
 * to the parent event form through its setInvites, shows that form again and removes this
 * fragment.
 */
public class AddInvitesFragment extends Fragment {
    Fragment parent;
    ArrayList<SelectedInvitesData> invites = new ArrayList<>();
    // One "name <email>" row per entry of invites, at the same index.
    ArrayList<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;
    EditText name, email;

    public AddInvitesFragment() {
        // Required empty public constructor
    }

    /**
     * Must be an AddEventFragment or a ViewEventFragment.
     */
    public void setParent(Fragment fragment) {
        parent = fragment;
    }

    /**
     * Seeds the list with a copy, so the parent's list changes only on done.
     */
    public void setInvites(ArrayList<SelectedInvitesData> data) {
        invites = new ArrayList<>(data);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_invites, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        name = view.findViewById(R.id.invite_name);
        email = view.findViewById(R.id.invite_email);
        ListView invitesList = view.findViewById(R.id.invites_list);
        for (SelectedInvitesData invite : invites) {
            rows.add(String.format("%s <%s>", invite.getName(), invite.getEmail()));
        }
        adapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), android.R.layout.simple_list_item_1, rows);
        invitesList.setAdapter(adapter);

        Button addBtn = view.findViewById(R.id.invite_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invitee is reached by e-mail, so an empty e-mail adds nothing.
                if (email.getText().toString().trim().isEmpty()) {
                    email.setError("Enter an e-mail");
                    return;
                }
                SelectedInvitesData invite = new SelectedInvitesData(name.getText().toString().trim(), email.getText().toString().trim());
                invites.add(invite);
                rows.add(String.format("%s <%s>", invite.getName(), invite.getEmail()));
                adapter.notifyDataSetChanged();
                name.setText("");
                email.setText("");
            }
        });
        invitesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                invites.remove(position);
                rows.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
        ImageButton doneBtn = view.findViewById(R.id.invites_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                if (parent instanceof AddEventFragment) {
                    ((AddEventFragment) parent).setInvites(invites);
                    Objects.requireNonNull(getActivity()).findViewById(R.id.addEventContent).setVisibility(View.VISIBLE);
                } else {
                    ((ViewEventFragment) parent).setInvites(invites);
                    Objects.requireNonNull(getActivity()).findViewById(R.id.view_event_content).setVisibility(View.VISIBLE);
                }
                Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(AddInvitesFragment.this).commit();
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
