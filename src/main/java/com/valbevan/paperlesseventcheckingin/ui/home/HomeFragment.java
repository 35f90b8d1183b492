/*
 * Reads a guest's code, either from the camera through a barcode detector or from a text field
 * that a scanner or keyboard fills and ends with ENTER, and turns it into a check-in or check-out.
 * Each read takes today's date with the time stripped and goes to processValueReceived. That
 * method uses the flags of the single stored Control row to choose a lookup and update in the
 * local Realm store, a POST to the remote endpoint, or both. Remote replies are parsed by
 * updateFieldsFromRemote, which copies any change the server applied into Realm when local mode is
 * on. The toggle button's checked state (in versus out), the control row, the realm instance and
 * the isQRRead flag are shared by all of these paths, and onCreateView must run first to bind the
 * views and load control.
 */
package com.valbevan.paperlesseventcheckingin.ui.home;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Guest;
import com.valbevan.paperlesseventcheckingin.Models.InOut;
import com.valbevan.paperlesseventcheckingin.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every view field below is bound in onCreateView, and every method that writes to the screen
 * relies on that having run first.
 */
public class HomeFragment extends Fragment implements View.OnClickListener{
    private HomeViewModel homeViewModel;

    /**
     * Request code sent with each camera permission request, both from the surface callback and
     * from the restart button.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private Button btnReStart;
    private ProgressBar progressBar;

    /**
     * Day-level pattern used in four places: stripping the time from now (format then parse gives
     * midnight of the same day, so 15:45:10 becomes 00:00:00), sending currentDate to the server,
     * showing local event dates, and parsing the server's event_date text.
     */
    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
    /**
     * K is the hour in the 0 to 11 range and minutes and seconds are not padded, so 12:05:09 in
     * the afternoon shows as "0:5:9 PM".
     */
    SimpleDateFormat formatWithTime = new SimpleDateFormat("MM-dd-yyyy K:m:s a");
    TextView tvCheckedInDate, tvMessage, tvEvent, tvEventDate, tvGuestName, txtBarcodeValue;
    SurfaceView surfaceView;
    String intentData = "";
    boolean isEmail = false;
    /**
     * Set on the detector's thread and cleared on the UI thread by the restart button; volatile
     * makes the cleared value visible to the detector thread for the next frame.
     */
    volatile boolean isQRRead = false;

    /**
     * Checked means the next scan checks the guest in and unchecked means it checks them out. Both
     * processValueReceived and the remote request parameters read this state.
     */
    MaterialButton btCheckingInOrOut;

    ShapeableImageView ivIsCheckedIn;
    EditText etGuestName, etEvent, etEventDate, etGuestId, etGuestPhone, etGuestEmail, etGuestTable, etGuestSeat,
            etGuestUserField01, etGuestUserField02, etGuestUserField03, etGuestUserField04, etGuestUserField05,
            etQRCode;

    /**
     * Single settings row, loaded or created in onCreateView. Its flags choose camera or keyboard
     * input, local and/or remote processing and whether unchecking is allowed, and it also holds
     * the host and the JWT sent to the server.
     */
    Control control;

    /**
     * Opened on the main thread in onCreateView and closed in onDestroy. Realm objects are tied to
     * the thread of their instance, so the async transactions below use the instance they are
     * handed and never this one.
     */
    private Realm realm;
    /**
     * Created lazily on the first remote call, so in local-only mode it stays null and onDestroy
     * skips stopping it.
     */
    private RequestQueue queue;
    ScrollView scrollData;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as a fragment must, because the fragment
        // manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        surfaceView = root.findViewById(R.id.surfaceView);
        txtBarcodeValue = root.findViewById(R.id.txtBarcodeValue);
        btnReStart = root.findViewById(R.id.btnReStart);
        etQRCode = root.findViewById(R.id.etQRCodeValue);
        scrollData = root.findViewById(R.id.scrollData);
        ivIsCheckedIn = root.findViewById(R.id.ivIsCheckedIn);
        tvCheckedInDate = root.findViewById(R.id.tvCheckedInDate);
        tvMessage = root.findViewById(R.id.tvMessage);
        tvEvent = root.findViewById(R.id.tvEvent);
        tvEventDate = root.findViewById(R.id.tvEventDate);
        tvGuestName = root.findViewById(R.id.tvGuestName);
        etGuestName = root.findViewById(R.id.etGuestName);
        etEvent = root.findViewById(R.id.etEvent);
        etEventDate = root.findViewById(R.id.etEventDate);
        etGuestId = root.findViewById(R.id.etGuestId);
        etGuestPhone = root.findViewById(R.id.etGuestPhone);
        etGuestEmail = root.findViewById(R.id.etGuestEmail);
        etGuestTable = root.findViewById(R.id.etGuestTable);
        etGuestSeat = root.findViewById(R.id.etGuestSeat);
        etGuestUserField01 = root.findViewById(R.id.etGuestUserField01);
        etGuestUserField02 = root.findViewById(R.id.etGuestUserField02);
        etGuestUserField03 = root.findViewById(R.id.etGuestUserField03);
        etGuestUserField04 = root.findViewById(R.id.etGuestUserField04);
        etGuestUserField05 = root.findViewById(R.id.etGuestUserField05);

        btCheckingInOrOut = root.findViewById(R.id.btCheckingInOrOut);

        progressBar = root.findViewById(R.id.progressBar_cyclic);
        // The spinner shows only while a remote request is pending. updateAPI's response, error
        // and exception paths each hide it again.
        progressBar.setVisibility(View.GONE);

        // The guest fields only display data filled in by updateFields or updateFieldsFromRemote,
        // so they are disabled to stop edits that nothing would save.
        etEvent.setEnabled(false);
        etEventDate.setEnabled(false);
        etGuestId.setEnabled(false);
        etGuestName.setEnabled(false);
        etGuestPhone.setEnabled(false);
        etGuestEmail.setEnabled(false);
        etGuestTable.setEnabled(false);
        etGuestSeat.setEnabled(false);
        etGuestUserField01.setEnabled(false);
        etGuestUserField02.setEnabled(false);
        etGuestUserField03.setEnabled(false);
        etGuestUserField04.setEnabled(false);
        etGuestUserField05.setEnabled(false);

        // The null check keeps an instance that is still open when the view is recreated, so a
        // second one is not opened while only one close runs in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();

        // After a read, the camera is stopped and isQRRead stays true. This button starts the
        // preview again and only then clears the flag, so if start throws or permission is missing
        // the flag stays set and detections keep being ignored.
        btnReStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without the camera permission only the request dialog is shown. Once the
                    // permission is granted, pressing the button again starts the preview.
                    if (ActivityCompat.checkSelfPermission(HomeFragment.this.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                        isQRRead = false;
                    } else {
                        ActivityCompat.requestPermissions(HomeFragment.this.getActivity(), new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Keeps the label in step with the checked state, which the rest of the class reads as the
        // in/out mode.
        btCheckingInOrOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btCheckingInOrOut.isChecked()) {
                    btCheckingInOrOut.setText(getContext().getResources().getString(R.string.checking_in));
                } else {
                    btCheckingInOrOut.setText(getContext().getResources().getString(R.string.checking_out));
                }
            }
        });
        // Clicking once at start runs the listener above, so the label matches the checked state
        // before any scan happens.
        btCheckingInOrOut.performClick();

        // Only the first Control row is ever used. If none exists, an empty one is created inside
        // a write transaction (Realm requires one for createObject), so control is never null
        // after this block.
        RealmResults<Control> results = realm.where(Control.class).findAll();
        if (results.size() < 1) {
            realm.beginTransaction();
            control = realm.createObject(Control.class);
            realm.commitTransaction();
        } else {
            control = results.first();
        }

        // When unchecking is not allowed, the toggle is locked in the state it has after the
        // startup click, so the mode cannot be switched to checking out by hand.
        if (control.isUncheckingAllowed()) {
            btCheckingInOrOut.setEnabled(true);
        } else {
            btCheckingInOrOut.setEnabled(false);
        }

        // Camera mode hides the text field and builds the detector. Keyboard mode keeps the field
        // focused so a scanner that types like a keyboard fills it, and it hides the camera views.
        if (control.isUsingCamera()) {
            etQRCode.setVisibility(View.GONE);
            initialiseDetectorsAndSources();
        } else {
            etQRCode.requestFocus();
            // A hardware scanner or the keyboard types the code as key events, and ENTER ends one
            // code.
            etQRCode.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isHandled = false;
                    // This condition reduces to: the key is not MENU and is not a BACK from the
                    // virtual keyboard. Those two are passed on to the system by returning false.
                    // Every other key is consumed here.
                    if ((keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) ||
                            ((event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD || keyCode != KeyEvent.KEYCODE_BACK) && keyCode != KeyEvent.KEYCODE_MENU)) {
                        // Key-down events for anything but ENTER return false so the EditText
                        // still receives the typed character. Key-up events of consumed keys fall
                        // through to return true.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode != KeyEvent.KEYCODE_ENTER) {
                                return isHandled;
                            }
                            // The raw text is shown first, so it stays visible even when the
                            // lookup finds nothing.
                            txtBarcodeValue.setText(etQRCode.getText().toString());
                            Date currentDate = new Date();
                            try {

                                // Formatting and then parsing with the day-only pattern drops the
                                // time of day, because the guest query matches eventDate exactly.
                                // If parsing fails, an error message is shown and currentDate
                                // keeps the full current time.
                                currentDate = format.parse(format.format(currentDate));
                            } catch (Exception e) {
                                tvMessage.setText(getContext().getResources().getString(R.string.msg_error_parsing_date) + e.toString());
                            }
                            // 1 marks keyboard input; the camera path passes 0.
                            processValueReceived(etQRCode.getText().toString(), 1, currentDate);
                            // The field is emptied after processing, so the next scanned code does
                            // not get appended to the previous one.
                            etQRCode.setText("");
                        }
                        isHandled = true;
                    }
                    return isHandled;
                }
            });
            // Without these views the restart button has no camera to restart, so both are hidden
            // in keyboard mode.
            surfaceView.setVisibility(View.GONE);
            btnReStart.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Called from the posted runnable after a read, so the preview stays frozen on that code until
     * the restart button starts it again.
     */
    final void stopCamera() {
        cameraSource.stop();
    }

    /**
     * Matches the code and the day-only date exactly. Zero matches and two or more matches both
     * return null, so a code stored twice for the same day is reported as not found, in the same
     * way as an unknown code.
     */
    private Guest getGuest(String code, Date eventDate) {
        Guest guest;
        RealmResults<Guest> results = realm.where(Guest.class)
                .equalTo("qrCodeValue", code)
                .equalTo("eventDate", eventDate)
                .findAll();
        if (results.size() == 1) {
            guest = results.first();
        } else {
            guest = null;
        }
        return guest;
    }

    /**
     * Builds a detector for every barcode format and a camera source that feeds it frames. It ties
     * starting and stopping the camera to the lifetime of the preview surface, and installs a
     * processor that acts on the first detection after each restart.
     */
    private void initialiseDetectorsAndSources() {
        // A camera source from an earlier view is released with its detector before a new one is
        // built.
        if (cameraSource != null) cameraSource.release();

        barcodeDetector = new BarcodeDetector.Builder(HomeFragment.this.getActivity())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // Autofocus helps the detector read small or close codes. The camera source is bound to
        // this detector, so every frame it captures goes to the processor set below.
        cameraSource = new CameraSource.Builder(HomeFragment.this.getActivity(), barcodeDetector)
                .setAutoFocusEnabled(true)
                .build();

        // The camera can only draw into the surface once it exists, so it is started when the
        // surface is created and stopped when the surface is destroyed, which happens, for
        // example, when the view leaves the screen.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The same permission gate as the restart button: without the camera
                    // permission, only the request is made and the preview stays blank.
                    if (ActivityCompat.checkSelfPermission(HomeFragment.this.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(HomeFragment.this.getActivity(), new
                                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stop is called here; the camera source is released in onDestroy or when
                // this method rebuilds it.
                cameraSource.stop();
            }
        });


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // This runs on the detector's own thread, not the UI thread, which is why all view
                // and Realm work below is posted.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    // The detector reports detections on every frame while a code is in view. This
                    // flag keeps one read from being processed again until the restart button
                    // clears it. It is set here, on the detector's thread, so frames that arrive
                    // before the posted lookup runs are dropped too.
                    if (!isQRRead) {
                        isQRRead = true;
                        // Views and the main-thread Realm instance must only be touched on the UI
                        // thread, so the lookup is posted to it through the text view.
                        txtBarcodeValue.post(new Runnable() {

                            @Override
                            public void run() {
                                Date currentDate = new Date();
                                try {
                                    // Strips the time of day in the same way as the keyboard path,
                                    // so both inputs query the same day value.
                                    currentDate = format.parse(format.format(currentDate));
                                } catch (Exception e) {
                                    tvMessage.setText(getContext().getResources().getString(R.string.msg_error_parsing_date) + e.toString());
                                }
                                txtBarcodeValue.removeCallbacks(null);
                                // When several codes are in view, only the first entry of the
                                // array is used, through its display value.
                                txtBarcodeValue.setText(barcodes.valueAt(0).displayValue);
                                // Stopping here ends the frames until the restart button starts
                                // the camera again, and that restart is also what clears isQRRead.
                                stopCamera();

                                //Perform the search
                                processValueReceived(barcodes.valueAt(0).displayValue, 0, currentDate);

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clears the displayed guest first, then branches on the two storage flags. With neither flag
     * set, only the clearing happens. Remote only shows the spinner and sends the request. Local
     * only looks the guest up and changes the stored state. With both flags set, the local data is
     * shown at once and the server reply decides the result.
     */
    public void processValueReceived(String code, int readFrom, Date currentDate) {
        updateFields(null);

        // With neither flag set, the scan only clears the fields, and the message and background
        // from the previous scan stay as they were.
        if (!control.isUsingLocal() && !control.isUsingRemote()) {

        } else if (!control.isUsingLocal() && control.isUsingRemote()) {
            progressBar.setVisibility(View.VISIBLE);

            updateAPI(code, currentDate);

        } else if (control.isUsingLocal() && !control.isUsingRemote()) {
            // The lookup uses the day-only currentDate, so only guests stored for today's date can
            // match.
            Guest guest = getGuest(code, currentDate);
            if (guest != null) {
                updateFields(guest);

                // The local decision table has four cases. Checked in with the toggle on out
                // checks the guest out (yellow). Checked in with the toggle on in reports already
                // checked in (blue). Not checked in with the toggle on in checks the guest in
                // (green). Not checked in with the toggle on out only sets the message and leaves
                // the background from the previous scan.
                if (guest.isCheckedIn()) {
                    if (!btCheckingInOrOut.isChecked()) {
                        // The write runs on a background thread with its own Realm instance, so
                        // the guest is queried again there instead of reusing the main-thread
                        // object found above.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", currentDate)
                                        .findAll()
                                        .first();
                                // Each check-in or check-out appends an InOut history record
                                // stamped with the full current time, not with the day-only
                                // currentDate used for matching.
                                InOut inOut = realm.createObject(InOut.class);
                                inOut.setActionDate(new Date());
                                inOut.setCheckingIn(false);
                                guest.setCheckedIngDate(null);
                                guest.setCheckedIn(false);
                                guest.getInOuts().add(inOut);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // The success callback runs back on the calling thread, so the
                                // guest is read through the main instance to show the state that
                                // has just been committed.
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", currentDate)
                                        .findAll()
                                        .first();
                                updateFields(guest);
                                tvMessage.setText(getContext().getResources().getString(R.string.msg_code_has_been_check_out));
                                // Yellow marks a check-out. The click that follows puts the toggle
                                // back into checking-in mode for the next guest.
                                scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_yellow));
                                //Make it check in again
                                btCheckingInOrOut.performClick();
                            }
                        });
                    } else {
                        tvMessage.setText(getContext().getResources().getString(R.string.msg_code_is_already_checked_in));
                        scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_blue));
                    }
                } else {
                    // The guest is not checked in yet, so only checking-in mode changes anything.
                    if (btCheckingInOrOut.isChecked()) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", currentDate)
                                        .findAll()
                                        .first();
                                // The checked-in flag and its timestamp are set together, and
                                // updateFields relies on that because it formats the date only
                                // when the flag is true.
                                guest.setCheckedIn(true);
                                guest.setCheckedIngDate(new Date());
                                InOut inOut = realm.createObject(InOut.class);
                                inOut.setActionDate(new Date());
                                inOut.setCheckingIn(true);
                                guest.getInOuts().add(inOut);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", currentDate)
                                        .findAll()
                                        .first();
                                updateFields(guest);
                                // Green marks a successful local check-in, and the fields are
                                // refilled from the committed row so the new timestamp appears.
                                tvMessage.setText(getContext().getResources().getString(R.string.msg_code_was_not_found_and_updated));
                                scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_green));
                            }
                        });
                    } else {
                        // Nothing is written in this case, and the background keeps the colour of
                        // the previous scan.
                        tvMessage.setText(getContext().getResources().getString(R.string.msg_code_was_not_updated));
                    }
                }
            } else {
                // Red marks a code with no single match for today, as getGuest reports.
                scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_red));
                tvMessage.setText(getContext().getResources().getString(R.string.msg_code_was_not_found));
            }
        } else if (control.isUsingLocal() && control.isUsingRemote()) {
            // The local row is only displayed here and not changed. If the server applies a
            // change, updateFieldsFromRemote writes it into Realm and the reply overwrites these
            // fields.
            Guest guest = getGuest(code, currentDate);
            if (guest != null) {
                updateFields(guest);
            }
            progressBar.setVisibility(View.VISIBLE);
            updateAPI(code, currentDate);
        }
    }

    /**
     * Posts the code as form parameters to the stored host and shows the reply through
     * updateFieldsFromRemote. Network and parse errors only set the message and hide the spinner.
     */
    public void updateAPI(String code, Date currentDate) {
        // The message is cleared up front, so a reply that matches none of the status cases in
        // updateFieldsFromRemote leaves it blank.
        tvMessage.setText("");
        // The stored token travels as a form parameter rather than as a header.
        String jwt = control.getInitialJWT();
        // The server expects the literal strings yes and no, and it echoes them back for the
        // decision in updateFieldsFromRemote.
        String allowUnchecking = control.isUncheckingAllowed() ? "yes" : "no";

        try {
            // One request queue serves every call; it is stopped in onDestroy.
            if (queue == null) queue = Volley.newRequestQueue(getContext());
            // The fixed endpoint path is appended directly to the stored host, so the host must
            // not end with a slash or the path would contain a double slash.
            StringRequest strRequest = new StringRequest(Request.Method.POST, control.getLoginHost() + "/peci/peciAPI.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Volley delivers the response on the main thread, so the view and
                                // Realm updates inside run where they are allowed. Throwable is
                                // caught so that any failure, even from the view updates, only
                                // hides the spinner and shows the error.
                                JSONObject mainObject = new JSONObject(response);
                                updateFieldsFromRemote(mainObject);
                                progressBar.setVisibility(View.GONE);
                            } catch (Throwable e) {
                                progressBar.setVisibility(View.GONE);
                                tvMessage.setText(getContext().getResources().getString(R.string.msg_error_processing_json) + e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The Volley error's text is shown as the message, and the fields stay
                            // cleared from processValueReceived.
                            progressBar.setVisibility(View.GONE);
                            tvMessage.setText(error.toString());
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley builds the body from this map when the request is sent, so the toggle
                    // state is read then, not when updateAPI is called.
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "updatePaperlessEventCode");
                    params.put("code", code);
                    params.put("isCheckingOutAllowed", allowUnchecking);
                    params.put("isCheckingIn", btCheckingInOrOut.isChecked() ? "yes" : "no");
                    params.put("jwt", jwt);
                    // The date goes out in the MM-dd-yyyy pattern of format, and
                    // updateFieldsFromRemote parses the returned event_date with the same pattern.
                    params.put("currentDate", format.format(currentDate));
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };
            // Adding the request only queues it; the listeners above run later, after this method
            // has returned.
            queue.add(strRequest);
        } catch (Exception e) {
            // Only an exception thrown while the queue or the request is being built lands here;
            // failures during the network call go to the error listener.
            progressBar.setVisibility(View.GONE);
            tvMessage.setText(e.toString());
        }
    }

    /**
     * Null clears every field and shows the unchecked icon; a guest fills every field from its
     * row. processValueReceived clears the screen with null before each lookup.
     */
    private void updateFields(Guest guest) {
        if (guest != null) {
            if (guest.isCheckedIn()) {
                // The check-in time is formatted only when the guest is checked in, because the
                // check-out transactions set it to null.
                tvCheckedInDate.setText(formatWithTime.format(guest.getCheckedIngDate()));
                ivIsCheckedIn.setImageResource(R.drawable.ic_checked);
            } else {
                tvCheckedInDate.setText("");
                ivIsCheckedIn.setImageResource(R.drawable.ic_unchecked);
            }

            //Fill the guest data
            etEvent.setText(guest.getEventId() + " " + guest.getEventName());

            // The event date is shown with the day-only pattern, whereas the remote path shows the
            // server's text exactly as received.
            etEventDate.setText(format.format(guest.getEventDate()));
            // Each remaining field is copied as stored; the event field above joins the event id
            // and name with a space.
            etGuestId.setText(guest.getGuestId());
            etGuestName.setText(guest.getGuestName());
            etGuestPhone.setText(guest.getGuestPhone());
            etGuestEmail.setText(guest.getGuestEmail());
            etGuestTable.setText(guest.getTableOrRow());
            etGuestSeat.setText(guest.getSeat());
            etGuestUserField01.setText(guest.getUserField01());
            etGuestUserField02.setText(guest.getUserField02());
            etGuestUserField03.setText(guest.getUserField03());
            etGuestUserField04.setText(guest.getUserField04());
            etGuestUserField05.setText(guest.getUserField05());
        } else {
            // The checked-in date and icon are reset as well, so no earlier guest's state survives
            // a failed lookup.
            tvCheckedInDate.setText("");
            ivIsCheckedIn.setImageResource(R.drawable.ic_unchecked);

            //Clear the guest data
            etEvent.setText("");
            etEventDate.setText("");
            etGuestId.setText("");
            etGuestName.setText("");
            etGuestPhone.setText("");
            etGuestEmail.setText("");
            etGuestTable.setText("");
            etGuestSeat.setText("");
            etGuestUserField01.setText("");
            etGuestUserField02.setText("");
            etGuestUserField03.setText("");
            etGuestUserField04.setText("");
            etGuestUserField05.setText("");
        }
    }

    /**
     * Expects a "guests" array and uses only its first entry. The entry fills the fields, and then
     * four echoed flags from the top level decide colour, message and any local write:
     * isCheckingIn, isCheckingOutAllowed, currentStatus and wasItUpdated.
     */
    private void updateFieldsFromRemote(JSONObject mainObject) {
        try {
            JSONArray jsonArray = mainObject.getJSONArray("guests");
            // An empty array means the server had no match, which is handled in the else branch at
            // the end.
            if (jsonArray.length() > 0) {
                JSONObject jo = jsonArray.getJSONObject(0);
                // 1 means checked in. The timestamp is in seconds and is multiplied by 1000 to get
                // milliseconds, so 90 becomes 90000 ms.
                if (jo.getInt("has_checked_in") == 1) {
                    Date date = new Date();
                    date.setTime(jo.getLong("checked_in_date") * DateUtils.SECOND_IN_MILLIS);
                    tvCheckedInDate.setText(formatWithTime.format(date));
                    ivIsCheckedIn.setImageResource(R.drawable.ic_checked);
                } else {
                    tvCheckedInDate.setText("");
                    ivIsCheckedIn.setImageResource(R.drawable.ic_unchecked);
                }

                //Fill the guest data
                etEvent.setText(jo.getString("event_id") + " " + jo.getString("event_name"));
                // Shown as the server's text, without reformatting.
                etEventDate.setText(jo.getString("event_date"));
                etGuestId.setText(jo.getString("guest_id"));
                etGuestName.setText(jo.getString("guest_name"));
                etGuestPhone.setText(jo.getString("guest_phone"));
                etGuestEmail.setText(jo.getString("guest_email"));
                etGuestTable.setText(jo.getString("table_or_row"));
                etGuestSeat.setText(jo.getString("seat"));
                etGuestUserField01.setText(jo.getString("user_field_01"));
                etGuestUserField02.setText(jo.getString("user_field_02"));
                etGuestUserField03.setText(jo.getString("user_field_03"));
                etGuestUserField04.setText(jo.getString("user_field_04"));
                etGuestUserField05.setText(jo.getString("user_field_05"));

                // The code and the parsed event date together find the matching local row, in the
                // same way getGuest does. If event_date does not fit MM-dd-yyyy, the parse throws
                // after the fields are filled, and only the catch message is shown.
                String code = jo.getString("code_value");
                final Date eventDate = format.parse(jo.getString("event_date"));
                // This is the server's check-in time in seconds, converted to milliseconds below
                // and used as the local check-in timestamp.
                long timestamp = jo.getLong("checked_in_date");
                final Date newDate = new Date();
                newDate.setTime(timestamp * DateUtils.SECOND_IN_MILLIS);
                // This case applies when a check-in was requested, the guest was not in
                // (currentStatus 0) and the server applied the change (wasItUpdated 1).
                if (mainObject.getString("isCheckingIn").equals("yes") && mainObject.getInt("currentStatus") == 0 && mainObject.getInt("wasItUpdated") == 1) {
                    // The local copy is changed only in local mode. The colour and message below
                    // are set right away, without waiting for the transaction.
                    if (control.isUsingLocal()) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", eventDate)
                                        .findAll()
                                        .first();
                                guest.setCheckedIn(true);
                                guest.setCheckedIngDate(newDate);
                                InOut inOut = realm.createObject(InOut.class);
                                inOut.setActionDate(newDate);
                                inOut.setCheckingIn(true);
                                guest.getInOuts().add(inOut);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", eventDate)
                                        .findAll()
                                        .first();
                                updateFields(guest);
                            }
                        });
                    }
                    // Green marks a check-in the server accepted, whether or not a local copy was
                    // written.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_green));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_was_found_and_checked_in));
                } else if (mainObject.getString("isCheckingOutAllowed").equals("yes") && mainObject.getString("isCheckingIn").equals("no") && mainObject.getInt("currentStatus") == 1 && mainObject.getInt("wasItUpdated") == 1) {
                    // This case applies when checking out is allowed and was requested, the guest
                    // was in (currentStatus 1) and the server applied it. The local row is updated
                    // only in local mode.
                    if (control.isUsingLocal()) {
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", eventDate)
                                        .findAll()
                                        .first();
                                // The history record here takes the device's clock, whereas the
                                // check-in case above uses the server's timestamp.
                                guest.setCheckedIn(false);
                                guest.setCheckedIngDate(null);
                                InOut inOut = realm.createObject(InOut.class);
                                inOut.setActionDate(new Date());
                                inOut.setCheckingIn(false);
                                guest.getInOuts().add(inOut);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                Guest guest = realm.where(Guest.class)
                                        .equalTo("qrCodeValue", code)
                                        .equalTo("eventDate", eventDate)
                                        .findAll()
                                        .first();
                                updateFields(guest);
                            }
                        });
                    }
                    //Make it check in again
                    btCheckingInOrOut.performClick();

                    // Yellow marks a check-out the server accepted; the toggle click above runs
                    // just before it for the next guest.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_yellow));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_was_found_and_checked_out));
                } else if (mainObject.getString("isCheckingOutAllowed").equals("yes") && mainObject.getString("isCheckingIn").equals("yes") && mainObject.getInt("currentStatus") == 1 && mainObject.getInt("wasItUpdated") == 0) {
                    // This case applies when checking out is allowed, a check-in was requested and
                    // the guest was already in, so the server changed nothing.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_blue));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_is_already_checked_in));
                } else if (mainObject.getString("isCheckingOutAllowed").equals("yes") && mainObject.getString("isCheckingIn").equals("no") && mainObject.getInt("currentStatus") == 0 && mainObject.getInt("wasItUpdated") == 0) {
                    // This case applies when checking out is allowed, a check-out was requested
                    // and the guest was already out, so nothing changed.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_blue));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_is_already_checked_out));
                } else if (mainObject.getString("isCheckingOutAllowed").equals("no") && mainObject.getString("isCheckingIn").equals("yes") && mainObject.getInt("currentStatus") == 1 && mainObject.getInt("wasItUpdated") == 0) {
                    // This is the same already-in case as above, when checking out is not allowed.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_blue));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_is_already_checked_in));
                } else if (mainObject.getString("isCheckingOutAllowed").equals("no") && mainObject.getString("isCheckingIn").equals("no") && mainObject.getInt("currentStatus") == 0 && mainObject.getInt("wasItUpdated") == 0) {
                    // This is the same already-out case as above, when checking out is not
                    // allowed.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_blue));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_is_already_checked_out));
                } else if (mainObject.getString("isCheckingOutAllowed").equals("no") && mainObject.getString("isCheckingIn").equals("no") && mainObject.getInt("currentStatus") == 1 && mainObject.getInt("wasItUpdated") == 0) {
                    // Checking out was requested while it is not allowed and the guest is in. Any
                    // combination that matches none of these cases leaves the message blank and
                    // the background unchanged.
                    scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_blue));
                    tvMessage.setText(getContext().getResources().getString(R.string.msg_code_is_not_allowed_to_be_checked_out));
                }
            } else {
                // The checked-in date is not cleared in this branch, because processValueReceived
                // already cleared it with updateFields(null) before sending the request.
                scrollData.setBackground(HomeFragment.this.getActivity().getDrawable(R.drawable.background_red));

                ivIsCheckedIn.setImageResource(R.drawable.ic_unchecked);

                //Clear the guest data
                etEvent.setText("");
                etEventDate.setText("");
                etGuestId.setText("");
                etGuestName.setText("");
                etGuestPhone.setText("");
                etGuestEmail.setText("");
                etGuestTable.setText("");
                etGuestSeat.setText("");
                etGuestUserField01.setText("");
                etGuestUserField02.setText("");
                etGuestUserField03.setText("");
                etGuestUserField04.setText("");
                etGuestUserField05.setText("");

                tvMessage.setText(getContext().getResources().getString(R.string.msg_code_was_not_found_online));
            }
        } catch (Exception e) {
            // Missing keys, wrong types and date parse errors all end here, after any fields that
            // were filled before the failure.
            tvMessage.setText("Error processing JSON " + e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera source exists only in camera mode, hence the null check. A failure while
        // releasing it only sets a message.
        try {
            if (cameraSource != null) {
                cameraSource.release();
            }
        } catch (Exception e) {
            tvMessage.setText(getContext().getResources().getString(R.string.msg_error_releasing_camera));
        }
        // Closing here pairs with the single open in onCreateView; async transactions each use
        // their own instance, not this one.
        if (realm != null) {
            realm.close();
        }
        // The queue exists only if a remote call was made; stopping it ends its dispatch threads.
        if (queue != null) {
            queue.stop();
        }
    }
}
