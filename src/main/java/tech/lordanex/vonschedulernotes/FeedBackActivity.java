/*
 * Shows a feedback screen whose radio group swaps one of two forms into a single container: a
 * label containing "suggest" shows FeedBackFragment, and one containing "report" shows
 * ReportProblemFragment. Each change builds new fragment instances and replaces whatever the
 * container held. The activity receives the listener callbacks of these fragments with an empty
 * handler.
 */
package tech.lordanex.vonschedulernotes;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Objects;

public class FeedBackActivity extends AppCompatActivity implements
        ReportProblemFragment.OnFragmentInteractionListener,
        FeedBackFragment.OnFragmentInteractionListener,
        ShowImageFragment.OnFragmentInteractionListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // One-element arrays let the anonymous listener write values held in onCreate's locals,
        // which must be effectively final.
        final int[] selectedId = new int[1];
        RadioGroup radioGroup = findViewById(R.id.feedback_choice);
        // Starts as "Feed Back" but is overwritten from the checked button before it is ever read.
        final String[] selectedRadioButtonText = {"Feed Back"};
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Cancelling the report clears the group: nothing is chosen then.
                if (checkedId == -1) return;
                // Get Selected RadioButton ID
                selectedId[0] = group.getCheckedRadioButtonId();

                // Get Selected RadioButton and its text
                RadioButton selectedRadioBtn = findViewById(selectedId[0]);
                selectedRadioButtonText[0] = selectedRadioBtn.getText().toString();

                FeedBackFragment feedBackFragment = new FeedBackFragment();
                ReportProblemFragment reportProblemFragment = new ReportProblemFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // The lower-cased label decides the form, so editing button texts in the layout
                // changes the behaviour; a label with neither word commits nothing, and the
                // container keeps its current form.
                if(selectedRadioButtonText[0].toLowerCase().contains("suggest") && selectedRadioBtn.isChecked()){
                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    fragmentTransaction.replace(R.id.fragments_feed_report,feedBackFragment);
                    fragmentTransaction.hide(reportProblemFragment);
                    fragmentTransaction.show(feedBackFragment);
                    // The transaction is not added to the back stack, so Back leaves the activity
                    // instead of returning to the previous form.
                    fragmentTransaction.commit();

                }else if(selectedRadioButtonText[0].toLowerCase().contains("report") && selectedRadioBtn.isChecked()){
                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    fragmentTransaction.replace(R.id.fragments_feed_report,reportProblemFragment);
                    fragmentTransaction.show(reportProblemFragment);
                    fragmentTransaction.hide(feedBackFragment);
                    fragmentTransaction.commit();

                }
            }
        });
    }

    /**
     * Callbacks from the three fragments arrive here and are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
