package tech.lordanex.vonschedulernotes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ReportProblemFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ReportProblemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@SuppressWarnings({"CanBeFinal"})
public class ReportProblemFragment extends Fragment implements ShowImageFragment.OnFragmentInteractionListener {
    // One code serves as both the permission request code and the picker request code, so
    // onRequestPermissionsResult and onActivityResult both check for it.
    private static final int GALLERY = 1; // Number for identifying screenShot requests.

    // The arguments which will be passed to this fragment, when it is being created.
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1; // The mParam1 argument passed in to this fragment.
    private String mParam2; // The mParam2 argument passed in to this fragment.

    private OnFragmentInteractionListener mListener; // Indicating the interaction listener of this fragment.

    RadioGroup activityRoot; // Parent activity's root view.
    LinearLayout contentContainer; // The main content container root layout of this fragment's view.
    FrameLayout rootContainer; // The root container view layout of this fragment's root.

    // the views used to input the error log message
    EditText pageInput, device, version, problemInput;

    // Each form has its own attachment, which its preview shows. The send button attaches whatever
    // it holds.
    Uri uri; // Uri of the attached screenShot. Null, if there is no screenShot.

    ImageButton screenShotBtn; // Button used for attach, detach screenShot.
    ImageView screenShot; // ImageView used to show the preview of screenShot.
    Context context; // The context of this window.

    Button send, cancel; // Buttons used to send the error email or cancel the report.

    public ReportProblemFragment() {
        // Empty public constructor is required by Android docs.
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ReportProblemFragment.
     */
    @SuppressWarnings("SameParameterValue")
    public static ReportProblemFragment newInstance(String param1, String param2) {
        // The parameters go into the arguments Bundle rather than into fields, so they are
        // restored when the system recreates the fragment through the empty constructor.
        ReportProblemFragment fragment = new ReportProblemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor; mParam1 and
        // mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_report_problem, container, false);
    }

    // Both lookups below need the host activity. requireNonNull throws if the fragment is not
    // attached when the view is created.
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Getting the root view of parent activity.
        activityRoot = Objects.requireNonNull(getActivity()).findViewById(R.id.feedback_choice);

        contentContainer = view.findViewById(R.id.report_content); // The linearLayout of report form.
        rootContainer = view.findViewById(R.id.report_layout); // The rootView of report form.

        // Intializing the input views
        pageInput = view.findViewById(R.id.page_input);
        device = view.findViewById(R.id.devic_input);
        version = view.findViewById(R.id.android_version_input);
        problemInput = view.findViewById(R.id.problem_input);

        screenShot = view.findViewById(R.id.screen_shot); // The ImageView which uses to preview the screenShot before attach.
        screenShotBtn = view.findViewById(R.id.screen_shot_attach); // The button which used to attach or detach screenShot.

        // The buttons which are used to send report or cancel this task.
        send = view.findViewById(R.id.report_send);
        cancel = view.findViewById(R.id.report_cancel);

        // The permission check, the toasts and the content resolver in onActivityResult all use
        // this field. Those paths depend on onViewCreated having run first.
        context = view.getContext(); // Getting the context of this fragment's view.

        // The intent which is used to start email activity.
        final Intent Email = new Intent(Intent.ACTION_SEND);

        // When the send button is clicked, create an email and send it.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Email intent is created once per view and reused by every click. Each send
                // overwrites its extras, and the optional screenshot extra is removed when no uri
                // is set.
                Email.setType("vnd.android.cursor.dir/email"); // Setting the mime type to email address.
                String to[] = {"support@mail.example"}; // The email address of vonScheduler support.
                Email.putExtra(Intent.EXTRA_EMAIL, to); // Adding support email to "To" field.
                // Empty inputs still keep their labels. For example, device "X", version "9", an
                // empty page and problem "crash" give "Device: X\nVersion: 9\nA problem occurred
                // while . \ncrash".
                Email.putExtra(Intent.EXTRA_SUBJECT, "Problem Report of von scheduler"); // Adding a subject line to the email.
                // Adding some top text into email body.
                Email.putExtra(Intent.EXTRA_TEXT, "Device: " + device.getText().toString() + "\n" + "Version: " + version.getText().toString() +
                        "\n" + "A problem occurred while " + pageInput.getText().toString() + ". \n" + problemInput.getText().toString());

                // If there was a uri, attach the screenShot to this email.
                if (uri != null) {
                    Email.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    // Dropping a screenShot left over from an earlier send.
                    Email.removeExtra(Intent.EXTRA_STREAM);
                }
                // Starting the email activity to send the email.
                startActivity(Intent.createChooser(Email, "Send Error Report:"));
            }
        });

        // When the close button clicked, close this fragment.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding rather than removing keeps this fragment and the text typed into it. The
                // radio group is cleared, so choosing "Report" again shows the form.
                FragmentTransaction fragmentTransaction = Objects.requireNonNull(getFragmentManager()).beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                fragmentTransaction.hide(ReportProblemFragment.this);
                activityRoot.clearCheck();
                fragmentTransaction.commit();
            }
        });

        // When the screenShotBtn is clicked, check if there is an attached screenShot.
        // If there is no screenShot attached, then attach screenShot. Otherwise, de-attach it.
        screenShotBtn.setOnClickListener(new View.OnClickListener() {
            // The button's icon follows uri. It shows ic_attachment while uri is null and
            // ic_remove_audio once a picture is set in onActivityResult.
            @Override
            public void onClick(View v) {
                // Checking for attached screenShots.
                if (uri == null) {
                    // Checking for permissions.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        choosePhotoFromGallery(); // There is no screenShot, and permission granted. Implement screenShot chooser.
                    } else {
                        // Without the permission, the picker opens later from
                        // onRequestPermissionsResult, and only if the permission is granted.
                        requestPermissions(ReportProblemFragment.GALLERY);
                    }
                } else {
                    // Remove the screenShot from emailInput field.
                    screenShotBtn.setImageResource(R.drawable.ic_attachment); // Change the screenShot button into 'Attach screenShot' button.
                    screenShot.setImageResource(R.drawable.ic_menu_gallery); // Remove the screenShot preview.
                    // Clearing uri is what keeps the next send from attaching the old screenshot.
                    uri = null; // Make the uri null.
                }
            }
        });

        // When the screenShot preview image is clicked show, preview this screenShot.
        screenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview opens only while a screenshot is attached; otherwise clicks do
                // nothing.
                if (uri != null) {
                    ShowImageFragment newFragment = new ShowImageFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.errorScreenShot, newFragment);
                    fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    newFragment.setImage(uri); // Setting the uri to newFragment, so it can show the screenShot.
                    newFragment.setParent(R.id.report_content); // Setting the report_content as the parent view of screenShot preview.
                    // The id given to setParent is the content view hidden here; the activity's
                    // choice group stays shown.
                    contentContainer.setVisibility(View.GONE); // Hiding the main view of this fragment.
                    fragmentTransaction.show(newFragment); // Shows image fragment to display the screenShot.
                    fragmentTransaction.commit();
                }
            }
        });
    }

    // Does nothing before onAttach or after onDetach, when mListener is null.
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    // The picked image comes back to onActivityResult under the GALLERY code.
    public void choosePhotoFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); // Creating a pick activity, to pick a file in the storage.
        startActivityForResult(photoPickerIntent, ReportProblemFragment.GALLERY); // Launching the file chooser activity.
    }

    /**
     * Checks for permission and request appropriate permission requests.
     *
     * @param requestCode Code for request identification.
     */
    private void requestPermissions(int requestCode) {
        // Only GALLERY asks for a permission; any other code requests nothing.
        if (requestCode == ReportProblemFragment.GALLERY) {
            ReportProblemFragment.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReportProblemFragment.GALLERY);
        }
    }

    /**
     * This function responds to the host activity's onRequestPermissionsResult function.
     * @param requestCode Request ID of the permission request.
     * @param permissions An array of permissions which used to request permissions for app.
     * @param grantResults Granted permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handling file picker results.
        if (requestCode == ReportProblemFragment.GALLERY) {
            // An empty grantResults array counts as denied, the same as an explicit refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Permission Granted", Toast.LENGTH_SHORT).show(); // Notify the user.
                choosePhotoFromGallery(); // Starting the file picker.
            } else {
                Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show(); // Notify the user.
            }
        }
    }

    /**
     * This function processes the result passed from a file-picker activity.
     *
     * @param requestCode Request ID.
     * @param resultCode  Processing result.
     * @param intent      The intent that was used to start the file-picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled result returns here for every request code, before the code is checked.
        super.onActivityResult(requestCode, resultCode, intent); // Starting the super version of onActivityResult.
        // Checking if the user cancelled selection.
        if (resultCode == Activity.RESULT_CANCELED) {
            return; // Return to the main screen.
        }
        // Checking if the result was returned by gallery.
        if (requestCode == ReportProblemFragment.GALLERY) {
            final Uri photo; // Holds the selected image.
            // if there is data in the intent.
            if (intent != null) {
                Bitmap bitmap; // The bitmap of photo.
                photo = intent.getData(); // Getting the data from the intent.
                // The full-size bitmap is loaded first. An IOException shows "Failed!" and leaves
                // uri, the preview and the button unchanged.
                try {
                    // Finding the bitmap using MediaStore.
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photo);
                    // Let the user know that the image has been selected.
                    Toast.makeText(getActivity(), "Image Selected", Toast.LENGTH_SHORT).show();

                    // Passing the selected file to a file.
                    String[] filePath = {MediaStore.Images.Media.DATA};
                    // If there is data in the intent.
                    if (photo != null) {
                        // Creating a cursor to load the image.
                        Cursor c = context.getContentResolver().query(photo, filePath, null, null, null);
                        // If there is something in the cursor.
                        if (c != null) {
                            int columnIndex = c.getColumnIndexOrThrow(filePath[0]); // Getting the row index of the file.
                            c.moveToFirst(); // Moving the cursor to the first object.
                            uri = Uri.parse("file://" + c.getString(columnIndex)); // Parsing the image in the cursor to uri.
                            c.close(); // Closing the cursor.
                        }
                        // Always exactly 100 by 100, whatever the aspect ratio; a 1080 by 1920
                        // picture is stretched to a square.
                        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true); // A small size version of the media to display on the screen.

                        screenShot.setImageBitmap(smallBitmap); // Setting the bitmap to image preview.
                        // From here on, the button's click handler takes the detach branch
                        // whenever uri is set.
                        screenShotBtn.setImageResource(R.drawable.ic_remove_audio); // Indicate that this is a delete button.
                    }
                } catch (IOException e) {
                    // Checking exceptions.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Failed!", Toast.LENGTH_SHORT).show(); // Let the user know about the failure.
                }
            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onButtonPressed never calls into an activity this fragment has left.
        mListener = null;
    }

    // Callbacks from ShowImageFragment are ignored.
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
