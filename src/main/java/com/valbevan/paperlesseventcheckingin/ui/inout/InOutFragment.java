/*
 * Lets the user replace the local guest list from a CSV file, and write the stored guests and
 * their check-in actions out as CSV or JSON, both under the peci folder of external storage. When
 * the view is built, the single Control record supplies the remembered file names, a public key
 * and a signed token. validateJWT checks the token and loads its claims; if that fails, the import
 * and export buttons and the export name field are disabled. Button clicks start ImportGuests or
 * ExportFile, AsyncTasks that each open their own Realm on the worker thread, because a Realm
 * instance stays on the thread that opened it. Each task reports back through a ProcessingResult
 * shown in the message view, and ExportFile uses the customerId and limitExport claims read at
 * startup to cap its output.
 */
package com.valbevan.paperlesseventcheckingin.ui.inout;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.Models.Event;
import com.valbevan.paperlesseventcheckingin.Models.Guest;
import com.valbevan.paperlesseventcheckingin.Models.InOut;
import com.valbevan.paperlesseventcheckingin.R;
import com.valbevan.paperlesseventcheckingin.Utils.ProcessingResult;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Keeps one main-thread Realm from the first onCreateView until onDestroy, and starts worker tasks
 * from its own click handler.
 */
public class InOutFragment extends Fragment implements View.OnClickListener {

    // exports for this customer are capped at a limited number of guests
    private static final String PUBLIC_CUSTOMER_ID = "cus_00000000000001";

    private TextView tvMessage;
    private EditText etImportFile,etExportFile;
    /**
     * Hidden and later only disabled in onCreateView; the export format comes from the extension
     * of the typed file name instead.
     */
    private MaterialButton btCSV,btJSON;
    private Button btImportFile,btSaveExportFiles;
    private ProgressBar progressBar;

    /**
     * Main-thread instance opened in onCreateView and closed in onDestroy; the two AsyncTasks
     * never touch it and open their own.
     */
    private Realm realm;
    /**
     * The Control row that stores the import and export file names, the public key and the initial
     * token; onCreateView creates it if none exists.
     */
    Control control;

    String check = "";
    /**
     * Set from the customerID claim and passed to ExportFile, where it decides whether the
     * public-customer cap applies.
     */
    String customerId = "";
    String chargeId = "";
    /**
     * Starts at 0 and is replaced by the limitExport claim. It goes to ExportFile as text, and the
     * JSON branch also reads this field directly as the running cap on written guests.
     */
    Integer limitExport=0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_in_out, container, false);

        tvMessage = root.findViewById(R.id.tvMessage);

        etImportFile = root.findViewById(R.id.etImportFile);
        etExportFile = root.findViewById(R.id.etExportFile);

        btCSV = root.findViewById(R.id.btCSV);
        btJSON = root.findViewById(R.id.btJSON);

        btImportFile = root.findViewById(R.id.btImportFile);
        btSaveExportFiles = root.findViewById(R.id.btSaveExportFiles);

        progressBar = root.findViewById(R.id.progressBar_cyclic);
        progressBar.setVisibility(View.GONE);

        btCSV.setVisibility(View.GONE);
        btJSON.setVisibility(View.GONE);

        btImportFile.setOnClickListener(this);
        btSaveExportFiles.setOnClickListener(this);

        // The null check reuses the instance if the view is built again for the same fragment, so
        // onDestroy has exactly one instance to close.
        if (realm == null) realm = Realm.getDefaultInstance();
        RealmResults<Control> controlResults = realm.where(Control.class).findAll();

        // On first launch the Control row is created inside a transaction, since Realm only
        // accepts writes inside one. Every later query takes the first row, so the code treats
        // Control as a single record.
        if (controlResults.size() < 1) {
            realm.beginTransaction();
            control = realm.createObject(Control.class);
            realm.commitTransaction();
        } else
            control = controlResults.first();

        // The import name is filled from the store only when the field is empty; the export name
        // is always overwritten with the stored value.
        if (etImportFile.getText().toString().equals("")) etImportFile.setText(control.getImportFile());
        etExportFile.setText(control.getExportFile());

        // Must run after control is assigned, because validateJWT reads the key and token from it.
        // On failure, the exception text validateJWT put in the message view is replaced by the
        // invalid-token message.
        if (!validateJWT()) {
            btCSV.setEnabled(false);
            btJSON.setEnabled(false);
            btImportFile.setEnabled(false);
            etExportFile.setEnabled(false);
            btSaveExportFiles.setEnabled(false);
            tvMessage.setText(getContext().getResources().getString(R.string.msg_invalid_token));
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Both branches check only that the name field is not empty before starting a task; a new
        // task instance is created on each click.
        switch (v.getId()) {
            case R.id.btSaveExportFiles:
                //validate valid name
                if (etExportFile.getText().toString().length() < 1)
                    tvMessage.setText(getContext().getResources().getString(R.string.export_file_name_is_needed));
                else {
                    // With limit -1, trailing empty parts are kept, so the name must contain
                    // exactly one dot and end in csv or json. "guests.csv" passes;
                    // "my.guests.csv", "guests", "guests." and "guests.txt" are rejected. The
                    // extension is lowercased, so "GUESTS.CSV" exports as csv.
                    String fileType[] = etExportFile.getText().toString().split("\\.", -1);
                    if (fileType.length != 2 || !fileType[1].toLowerCase().matches("csv|json")) {
                        tvMessage.setText(getContext().getResources().getString(R.string.export_file_is_in_correct_csv_or_json));
                    } else {
                        // The task receives the lowercased extension as the format, the name as
                        // typed, the claim limit as text and the customer id. ExportFile parses
                        // the limit back and falls back to 10 if parsing fails.
                        new ExportFile().execute(fileType[1].toLowerCase(), etExportFile.getText().toString(),limitExport.toString(),customerId);
                    }
                }
                break;
            case R.id.btImportFile:
                if (etImportFile.getText().toString().length() < 1)
                    tvMessage.setText(getContext().getResources().getString(R.string.import_file_name_is_needed));
                else {
                    // The name is resolved under the peci folder of external storage inside the
                    // task, which also reports a missing file.
                    new ImportGuests(getContext()).execute(etImportFile.getText().toString());
                }
                break;
        }
    }

    /**
     * Returns true only if the stored token parses and verifies against the stored RSA key and all
     * four claims are read without an exception. It stores the claims in the fragment fields that
     * later exports use.
     */
    private boolean validateJWT() {
        boolean answer = false;
        String pri = control.getPublicKey();
        try {

            // The stored key is base64 text of an X.509 public key encoding; a null stored key
            // throws right here and ends in the catch.
            byte[] encoded = Base64.decode(pri.getBytes("UTF-8"), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(keySpec);

            String jws = control.getInitialJWT();

            // Parsing checks the token's signature against the decoded key and throws if it does
            // not match or the token cannot be parsed, so the claim reads below run only for a
            // verified token.
            Jws<Claims> jwt = Jwts.parserBuilder()
                    .setSigningKey(publicKey)
                    .build()
                    .parseClaimsJws(jws);

            // Claims are read by name and converted to the requested type; a failure at any read
            // lands in the catch with the earlier fields already changed.
            check = jwt.getBody().get("check", String.class);
            customerId = jwt.getBody().get("customerID", String.class);
            chargeId = jwt.getBody().get("chargeID", String.class);
            limitExport = jwt.getBody().get("limitExport",Integer.class);

            answer = true;
        } catch (Exception e) {
            answer = false;
            // The error text shown here is overwritten by the caller's invalid-token message
            // whenever this returns false.
            tvMessage.setText("error " + e.toString());
        }
        return answer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes only the main-thread instance; each background task closes the instance it opened
        // itself.
        realm.close();
    }

    /**
     * Runs the CSV import on a worker thread. It shows the spinner before the work, then hides it
     * and shows either the error text or a completion message afterward.
     */
    private class ImportGuests extends AsyncTask<String, String, ProcessingResult> {
        private Context ctxLocal = null;

        public ImportGuests(Context ctx) {
            ctxLocal = ctx;
        }

        /**
         * Reads the named file line by line, turning each data row into an Event and a Guest in a
         * fresh Realm. Any failure leaves the stored data as it was and returns the error text in
         * the result.
         */
        @Override
        protected ProcessingResult doInBackground(String... parameters) {
            ProcessingResult processingResult = new ProcessingResult();
            Event event;
            Guest guest;
            Realm backgroundRealm = null;
            File importFile;
            File storageDir;
            BufferedReader reader = null;
            Date eventDate;
            int cols;
            int i;

            String line;
            String[] columnas;
            storageDir = Environment.getExternalStorageDirectory();
            // A child path that starts with a slash is still resolved under the storage directory,
            // so the file is looked for at peci/<name> there.
            importFile = new File(storageDir, "/peci/" + parameters[0]);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            // Non-lenient parsing rejects impossible days and months instead of rolling them into
            // the next month.
            sdf.setLenient(false);

            if (importFile.exists()) {
                try {
                    reader = new BufferedReader(new FileReader(importFile));
                    // The reader is opened before the Realm, so a file that cannot be read fails
                    // with backgroundRealm still null and nothing to cancel.
                    backgroundRealm = Realm.getDefaultInstance();

                    //1. Delete Existing Events and Guests
                    backgroundRealm.beginTransaction();

                    // Import replaces all data: every guest and event is deleted before the file
                    // is read. The deletes, the stored file name and every insert share one
                    // transaction, and the commit is reached only if the whole file is read
                    // without an exception; otherwise the catch cancels it.
                    backgroundRealm.where(Guest.class).findAll().deleteAllFromRealm();
                    backgroundRealm.where(Event.class).findAll().deleteAllFromRealm();

                    // Saves the import name in the same transaction, so it is stored only if the
                    // whole import commits.
                    backgroundRealm.where(Control.class).findAll().first().setImportFile(parameters[0]);

                    // i counts every physical line, and the i > 0 test below skips the first one
                    // as a header.
                    i = 0;
                    while ((line = reader.readLine()) != null) {
                        // Splits at the commas outside quotes, then drops each field's enclosing
                        // quotes and undoubles the quotes inside it. A row with N fields gives
                        // cols = N - 1, and the highest index read below is columnas[cols].
                        String[] fields = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                        for (int k = 0; k < fields.length; k++) {
                            fields[k] = fields[k].replaceAll("^\"|\"$", "").replace("\"\"", "\"");
                        }
                        cols = fields.length - 1;
                        // Only rows of 3 to 16 fields are used. A blank line splits into one field
                        // (cols 0) and is skipped, and a row of exactly 3 fields creates its event
                        // but no guest, since the guest switch starts at cols 3.
                        if (i > 0 && cols > 1 && cols < 16) {
                            columnas = fields;
                            // Taken from the clock for each row, so the mapped sample dates follow
                            // the current day.
                            Date dt = new Date();
                            // One and two days on: tomorrow and the day after.
                            Date one = new Date(dt.getTime() + DateUtils.DAY_IN_MILLIS);
                            Date two = new Date(dt.getTime() + 2 * DateUtils.DAY_IN_MILLIS);

                            // sample dates are mapped to today, tomorrow and the day after tomorrow
                            switch (columnas[2]) {
                                case "09-01-2020":
                                    // Formatting and then parsing drops the time of day: a row
                                    // read at 15:30 becomes midnight local time of today, the same
                                    // form as dates parsed from the file text.
                                    eventDate = sdf.parse(sdf.format(dt));
                                    break;
                                case "09-02-2020":
                                    eventDate = sdf.parse(sdf.format(one));
                                    break;
                                case "09-03-2020":
                                    eventDate = sdf.parse(sdf.format(two));
                                    break;
                                default:
                                    // The parser is strict, so an out-of-range value such as
                                    // "13-01-2020", like text that does not fit MM-dd-yyyy at
                                    // all, throws and ends the import.
                                    eventDate = sdf.parse(columnas[2]);
                                    break;
                            }
                            //eventos
                            if (backgroundRealm.where(Event.class).equalTo("id", columnas[0] + "-" + sdf.format(eventDate)).findAll().size() == 0) {
                                event = backgroundRealm.createObject(Event.class, columnas[0] + "-" + sdf.format(eventDate));
                                event.setEventId(columnas[0]);
                                event.setEventName(columnas[1]);
                                event.setEventDate(eventDate);
                            }

                            //invitados por evento
                            switch (cols) {
                                case 3:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                    }
                                    break;
                                case 4:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                    }
                                    break;
                                case 5:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                    }
                                    break;
                                case 6:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                    }
                                    break;
                                case 7:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                    }
                                    break;
                                case 8:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        // Group count must be an integer; an empty or non-numeric
                                        // value throws NumberFormatException, which cancels the
                                        // whole import.
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                    }
                                    break;
                                case 9:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                    }
                                    break;
                                case 10:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                        guest.setSeat(columnas[10]);
                                    }
                                    break;
                                case 11:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                        guest.setSeat(columnas[10]);
                                        guest.setUserField01(columnas[11]);
                                    }
                                    break;
                                case 12:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                        guest.setSeat(columnas[10]);
                                        guest.setUserField01(columnas[11]);
                                        guest.setUserField02(columnas[12]);
                                    }
                                    break;
                                case 13:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                        guest.setSeat(columnas[10]);
                                        guest.setUserField01(columnas[11]);
                                        guest.setUserField02(columnas[12]);
                                        guest.setUserField03(columnas[13]);
                                    }
                                    break;
                                case 14:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                        guest.setSeat(columnas[10]);
                                        guest.setUserField01(columnas[11]);
                                        guest.setUserField02(columnas[12]);
                                        guest.setUserField03(columnas[13]);
                                        guest.setUserField04(columnas[14]);
                                    }
                                    break;
                                case 15:
                                    if (backgroundRealm.where(Guest.class).equalTo("id", columnas[0] + sdf.format(eventDate) + columnas[3]).findAll().size() == 0) {
                                        guest = backgroundRealm.createObject(Guest.class, columnas[0] + sdf.format(eventDate) + columnas[3]);
                                        guest.setEventId(columnas[0]);
                                        guest.setEventName(columnas[1]);
                                        guest.setEventDate(eventDate);
                                        guest.setQrCodeValue(columnas[3]);
                                        guest.setGuestId(columnas[4]);
                                        guest.setGuestName(columnas[5]);
                                        guest.setGuestPhone(columnas[6]);
                                        guest.setGuestEmail(columnas[7]);
                                        guest.setGroupCount(Integer.parseInt(columnas[8]));
                                        guest.setTableOrRow(columnas[9]);
                                        guest.setSeat(columnas[10]);
                                        guest.setUserField01(columnas[11]);
                                        guest.setUserField02(columnas[12]);
                                        guest.setUserField03(columnas[13]);
                                        guest.setUserField04(columnas[14]);
                                        guest.setUserField05(columnas[15]);
                                    }
                                    break;
                            }
                        }
                        i++;
                    }

                    //Ya asignados
                    backgroundRealm.where(Event.class).findAll();
                    backgroundRealm.where(Guest.class).findAll();
                    // Committing here makes the deletes and all inserts visible at once; the Realm
                    // is closed only after the commit.
                    backgroundRealm.commitTransaction();
                    backgroundRealm.close();

                } catch (Exception e) {
                    // Cancelling rolls back the deletes as well, so a failed import leaves the
                    // previous guests and events in place.
                    processingResult.setHasError(true);
                    processingResult.setErrorMessage(e.toString());
                    if (backgroundRealm != null) {
                        backgroundRealm.cancelTransaction();
                        backgroundRealm.close();
                    }
                } finally {
                    // Runs on every path that opened the file; a failure while closing also marks
                    // the result as an error and replaces any earlier message.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            processingResult.setHasError(true);
                            processingResult.setErrorMessage(e.toString());
                        }
                    }
                }
            } else {
                // Nothing is deleted when the file is missing, because the transaction is only
                // begun inside the exists branch.
                processingResult.setHasError(true);
                processingResult.setErrorMessage(getContext().getResources().getString(R.string.msg_import_file_name_does_not_exist));
            }
            return processingResult;
        }

        @Override
        protected void onPostExecute(ProcessingResult processingResult) {
            // Runs on the main thread after doInBackground, so it can touch the views directly.
            progressBar.setVisibility(View.GONE);
            if (processingResult.hasError())
                tvMessage.setText(processingResult.getErrorMessage());
            else
                tvMessage.setText(getContext().getResources().getString(R.string.import_completed));
            super.onPostExecute(processingResult);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work starts.
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            tvMessage.setText(values[0]);
        }
    }

    /**
     * Writes the stored guests to a CSV or JSON file on a worker thread, showing progress text
     * while it works. For the public customer id the guest queries are limited and, in JSON, also
     * capped by the running count.
     */
    private class ExportFile extends AsyncTask<String, String, ProcessingResult> {

        @Override
        protected ProcessingResult doInBackground(String... params) {
            //String[]  params[0] is fileType. params[1] is Filename. params[2] is counter limit. params[3] is customer id
            ProcessingResult processingResult = new ProcessingResult();
            String permission;
            String guestRecord;
            String inOutRecord;
            Integer guestCount=0;
            // Opened on this worker thread and closed in the finally block below.
            Realm backgroundRealm = Realm.getDefaultInstance();
            int index = 0;
            Integer limit;
            try{
                // The limit only matters for the public customer id; text that is not an integer
                // gives 10.
                limit=Integer.parseInt(params[2]);
            }catch (Exception e){
                limit=10;
            }


            // The name is committed in its own transaction before writing begins, so it is
            // remembered even if the export fails.
            backgroundRealm.beginTransaction();
            backgroundRealm.where(Control.class).findAll().first().setExportFile(params[1]);
            backgroundRealm.commitTransaction();

            OutputStream f = null;

            try {
                // Opening a FileOutputStream by path replaces any existing file with the same
                // name.
                f = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/peci/" + params[1]);
                RealmResults<Guest> allGuests;

                // For the public customer id the CSV export takes at most limit guests, in the
                // order Realm returns them.
                if (params[3].equals(PUBLIC_CUSTOMER_ID)){
                    allGuests = backgroundRealm.where(Guest.class).limit(limit).findAll();
                }
                else {
                    allGuests = backgroundRealm.where(Guest.class).findAll();
                }
                // Only csv and json are handled; onClick already rejects any other extension
                // before starting the task.
                switch (params[0]) {
                    case "csv":
                        // Writes a header of 21 column names with CRLF line ends, matching the
                        // rows written below.
                        f.write(new StringBuilder().append("ID,").append("Event ID,")
                                .append("Event Name,").append("Event Date,").append("Code,").append("Guest Id,")
                                .append("Guest Name,").append("Guest Phone,").append("Guest Email,").append("Group Count,")
                                .append("Table/Row,").append("Seat,").append("User Field 01,").append("User Field 02,")
                                .append("User Field 03,").append("User Field 04,").append("User Field 05,")
                                .append("Checked In Date,Was Checked In?,Action,Action Date")
                                .append("\r\n").toString().getBytes());

                        // Each guest gives one row from toCSV, followed by one row per InOut built
                        // from toCSVActions, In or Out, and the action date.
                        for (Guest guest : allGuests) {
                            //Guest
                            guestRecord = guest.toCSV();
                            f.write((guestRecord + "\r\n").getBytes());
                            //InOuts
                            for (InOut inOut : guest.getInOuts()) {
                                if (inOut.isCheckingIn())
                                    permission = "In";
                                else
                                    permission = "Out";
                                inOutRecord = guest.toCSVActions() + "," + permission + "," + inOut.getActionDateString();
                                f.write((inOutRecord + "\r\n").getBytes());
                            }
                            // index is published before it is incremented, so 3 guests show 0/3,
                            // 1/3 and 2/3.
                            publishProgress(new String[] {"creating  " + index + "/" + allGuests.size()});
                            index++;
                        }
                        break;
                    case "json":
                        // One Event per distinct event code; its name becomes the name of the
                        // group, and its code drives the nested date and guest queries.
                        RealmResults<Event> results = backgroundRealm.where(Event.class).distinct("eventId").findAll();
                        String idGuests = "";
                        index = 0;
                        // The JSON is written by hand as data, then events, then Event Dates, then
                        // Guests. Each counter set to 0 decides whether a leading comma is needed,
                        // and every opened bracket is closed after its inner loop.
                        f.write("{\"data\":[".getBytes());
                        for (Event el : results) {
                            if (index == 0)
                                idGuests = "{\"Event ID\":" + JSONObject.quote(el.getEventId());
                            else
                                idGuests = ",{\"Event ID\":" + JSONObject.quote(el.getEventId());

                            idGuests = idGuests + ",\"Event Name\":" + JSONObject.quote(el.getEventName());
                            idGuests = idGuests + ",\"Event Dates\":[";
                            f.write(idGuests.getBytes());

                            int j = 0;
                            // Dates are grouped per event code, and guests below are selected by
                            // that event code and date.
                            for (Event eventDates : backgroundRealm.where(Event.class).equalTo("eventId", el.getEventId()).distinct("eventDate").findAll()) {
                                // Date strings are wrapped in quotes as given, while codes and
                                // names go through JSONObject.quote, which escapes them.
                                if (j == 0)
                                    idGuests = "{\"Event Date\":\"" + eventDates.getEventDateString() + "\"";
                                else
                                    idGuests = ",{\"Event Date\":\"" + eventDates.getEventDateString() + "\"";
                                idGuests = idGuests + ",\"Guests\":[";
                                f.write(idGuests.getBytes());

                                RealmResults<Guest> guestByDate;
                                int guestCounterXDate = 0;
                                // For the public customer id each date's query is limited to limit
                                // guests before the running cap below is applied.
                                if (params[3].equals(PUBLIC_CUSTOMER_ID))
                                    guestByDate = backgroundRealm.where(Guest.class).equalTo("eventId", el.getEventId()).equalTo("eventDate", eventDates.getEventDate()).limit(limit).findAll();
                                else
                                    guestByDate = backgroundRealm.where(Guest.class).equalTo("eventId", el.getEventId()).equalTo("eventDate", eventDates.getEventDate()).findAll();
                                for (Guest elGuest : guestByDate) {
                                    if (params[3].equals(PUBLIC_CUSTOMER_ID)) {
                                        // guestCount runs across all events and dates. With
                                        // limitExport 5 and two dates of 4 guests each, the first
                                        // date writes 4 and the second writes 1, and the other 3
                                        // are counted but skipped.
                                        if (guestCount < limitExport) {
                                            if (guestCounterXDate == 0)
                                                idGuests = elGuest.toJSON();
                                            else
                                                idGuests = "," + elGuest.toJSON();
                                            // The comma counter grows only when a guest is
                                            // written, so skipped guests leave no stray commas.
                                            guestCounterXDate++;
                                            f.write(idGuests.getBytes());
                                        }
                                    } else {
                                        if (guestCounterXDate == 0)
                                            idGuests = elGuest.toJSON();
                                        else
                                            idGuests = "," + elGuest.toJSON();
                                        guestCounterXDate++;
                                        f.write(idGuests.getBytes());
                                    }

                                    // Counted for every guest read, written or not, so once the
                                    // cap is reached later dates get empty Guests arrays.
                                    guestCount++;
                                }

                                // Closes the Guests array and its date object.
                                idGuests = "]}";
                                f.write(idGuests.getBytes());
                                j++;
                            }
                            // Closes the Event Dates array and the event object.
                            idGuests = "]}";
                            f.write(idGuests.getBytes());
                            index++;
                        }

                        // Closes the data array and the outer object; an exception before this
                        // point leaves the file only partly written.
                        f.write("]}".getBytes());
                        break;
                }
            } catch (Exception e) {
                processingResult.setHasError(true);
                processingResult.setErrorMessage(e.toString());
            } finally {
                // Closes the Realm and the stream on every path; an error while closing the stream
                // is ignored and does not change the result.
                backgroundRealm.close();
                if (f != null) {
                    try {
                        f.close();
                    } catch (Exception e) {
                    }
                }
            }

            return processingResult;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work starts.
            tvMessage.setText("Creating file....");
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(ProcessingResult processingResult) {
            super.onPostExecute(processingResult);
            // The saved message adds the name now in the export field, read when the task
            // finishes.
            if (processingResult.hasError())
                tvMessage.setText(processingResult.getErrorMessage());
            else
                tvMessage.setText(getContext().getResources().getString(R.string.msg_export_file_has_been_saved) + "(" + etExportFile.getText().toString() + ")");
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            tvMessage.setText(values[0]);
        }
    }
}
