/*
 * Shows one add form or the settings form with the action bar hidden, chosen from the "Fragment"
 * extra of the launching intent. The tests run in the order event, reminder, note, settings, each
 * a case-insensitive substring check, so the first match wins and a value matching none leaves the
 * container empty. Only the event and reminder forms receive the "Date" extra.
 */
package tech.lordanex.vonschedulernotes;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.Objects;

public class FloatingFragments extends AppCompatActivity implements
        AddEventFragment.OnFragmentInteractionListener,
        AddReminderFragment.OnFragmentInteractionListener,
        AddQuickNoteFragment.OnFragmentInteractionListener,
        AddInvitesFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floating_fragments);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // The notification actions in FloatingNotificationReceiver put no "Date" extra, so date is
        // null for them.
        String date = getIntent().getStringExtra("Date");
        // The "Fragment" extra is required: without it this is null and toLowerCase below throws.
        String fragment = getIntent().getStringExtra("Fragment");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        if (fragment.toLowerCase().contains("event")) {
            AddEventFragment event = new AddEventFragment();
            fragmentTransaction.replace(R.id.floating_fragments, event);
            // commit only schedules the transaction, so these setters act on the instance before
            // it is attached.
            event.setDateTime(date, true);
            event.setParent(null);
            fragmentTransaction.show(event);
            fragmentTransaction.commit();
        } else if (fragment.toLowerCase().contains("reminder")) {
            AddReminderFragment reminder = new AddReminderFragment();
            fragmentTransaction.replace(R.id.floating_fragments, reminder);
            reminder.setDateTime(date, true);
            reminder.setParent(null);
            fragmentTransaction.show(reminder);
            fragmentTransaction.commit();
        } else if (fragment.toLowerCase().contains("note")) {
            AddQuickNoteFragment note = new AddQuickNoteFragment();
            fragmentTransaction.replace(R.id.floating_fragments, note);
            note.setDateTime(true);
            fragmentTransaction.show(note);
            fragmentTransaction.commit();
        }else if (fragment.toLowerCase().contains("settings")) {
            SettingsFragment settings = new SettingsFragment();
            fragmentTransaction.replace(R.id.floating_fragments, settings);
            settings.setFloating(true);
            fragmentTransaction.show(settings);
            fragmentTransaction.commit();
        }
    }

    /**
     * Callbacks from the hosted fragments are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
