package tech.lordanex.vonschedulernotes;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import java.util.Objects;

/**
 * The settings, kept in the SharedPreferences "settings": Quick Access (the ongoing notification of
 * FloatingNotificationReceiver), the floating button (FloatingShortcut), touch sounds and the tone
 * of alarm notifications. It is either shown over main_content or is the whole content of
 * FloatingFragments (isFloating), where closing finishes the activity.
 */
public class SettingsFragment extends Fragment {
    // The overlay screen is started from the activity, so MainActivity.onActivityResult gets this
    // code and starts FloatingShortcut on RESULT_OK.
    private static final int OVERLAY_PERMISSION_CODE = 21;
    private static final int TONE_CODE = 1;

    boolean isFloating = false;
    SharedPreferences preferences;
    ImageButton backBtn;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = Objects.requireNonNull(getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);
        Switch quickAccess = view.findViewById(R.id.quick_access_switch);
        Switch floatingButton = view.findViewById(R.id.floating_button_switch);
        Switch touchSound = view.findViewById(R.id.touch_sound_switch);
        backBtn = view.findViewById(R.id.settings_back);

        // The states are set before the listeners, so showing them starts nothing.
        quickAccess.setChecked(preferences.getBoolean("QuickAccess", false));
        floatingButton.setChecked(preferences.getBoolean(FloatingShortcut.FLOATINGWINDOW, false));
        touchSound.setChecked(preferences.getBoolean("TouchSound", true));

        quickAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("QuickAccess", isChecked).apply();
                if (isChecked) {
                    getActivity().sendBroadcast(new Intent(getActivity(), FloatingNotificationReceiver.class));
                } else {
                    // 12 is the id FloatingNotificationReceiver posts under.
                    ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12);
                }
            }
        });

        floatingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getActivity().getPackageName())), OVERLAY_PERMISSION_CODE);
                } else {
                    getActivity().stopService(new Intent(getActivity(), FloatingShortcut.class));
                }
            }
        });

        touchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("TouchSound", isChecked).apply();
            }
        });

        view.findViewById(R.id.notification_tone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                startActivityForResult(intent, TONE_CODE);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFloating) {
                    getActivity().findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                    ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    Objects.requireNonNull(getFragmentManager()).beginTransaction().remove(SettingsFragment.this).commit();
                } else {
                    getActivity().finish();
                }
            }
        });

        // The root view holds focus so that its OnKeyListener receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    backBtn.performClick();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TONE_CODE && resultCode == Activity.RESULT_OK) {
            // The picker gives no Uri for "None", stored as an empty tone. A channel keeps the sound
            // it was created with, so each new tone takes the next ChannelId.
            Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            preferences.edit().putString("Tone", tone == null ? "" : tone.toString())
                    .putInt("ChannelId", preferences.getInt("ChannelId", 1) + 1).apply();
        }
    }

    /**
     * Must be called before the view is created: when floating, closing finishes the activity.
     */
    public void setFloating(boolean floating) {
        isFloating = floating;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
