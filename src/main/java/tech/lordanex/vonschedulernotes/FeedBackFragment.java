package tech.lordanex.vonschedulernotes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The suggestion form of FeedBackActivity. The suggestion is sent by e-mail, as
 * ReportProblemFragment sends its report.
 */
public class FeedBackFragment extends Fragment {

    public FeedBackFragment() {
        // Empty public constructor is required by Android docs.
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_back, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText suggestionInput = view.findViewById(R.id.suggestion_input); // The view used to input the suggestion.

        // When the send button is clicked, create an email with the suggestion and send it.
        view.findViewById(R.id.suggestion_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("vnd.android.cursor.dir/email"); // Setting the mime type to email address.
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"}); // Adding support email to "To" field.
                Email.putExtra(Intent.EXTRA_SUBJECT, "Suggestion for von scheduler"); // Adding a subject line to the email.
                Email.putExtra(Intent.EXTRA_TEXT, suggestionInput.getText().toString()); // The suggestion is the body.
                startActivity(Intent.createChooser(Email, "Send Suggestion:"));
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
