/*
 * Shows and edits the app's single stored Control record, which holds check-in settings, a device
 * ID and a signed token. When the view is created, it loads or creates that record and verifies
 * the token with the stored RSA public key. The token's customer claim then decides which options
 * are locked and whether the token download button is shown. Each switch writes its value to Realm
 * at once and then refreshes every view through updateFieldValues, while the save button stores
 * only the user ID. The download button posts the stored user ID and device ID to the login host
 * and stores the token it gets back in the record.
 */
package com.valbevan.paperlesseventcheckingin.ui.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valbevan.paperlesseventcheckingin.Models.Control;
import com.valbevan.paperlesseventcheckingin.R;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.realm.Realm;
import io.realm.RealmResults;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    private TextView tvLoginHostValue,tvIsUncheckingAllowedLabel,tvIsUsingCameraLabel,tvIsUsingLocalLabel,tvIsUsingRemoteLabel;
    private TextView tvMessage;
    private Button btnSaveSettings,btnDowloadToken;
    private Switch swIsUncheckingAllowed,swIsUsingCamera,swIsUsingLocal,swIsUsingRemote;
    private Realm realm;
    /**
     * The one settings row, loaded or created in onCreateView; every write to it must run inside a
     * transaction on realm.
     */
    Control control;
    private ProgressBar progressBar;
    private EditText etUserId;
    private EditText etDataHost;
    /**
     * Claim values filled in by validateJWT from the verified token; they keep these defaults when
     * verification fails before reaching them.
     */
    String check = "";
    String customerId = "";
    String chargeId = "";
    Integer limitExport = 0;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        btnSaveSettings = root.findViewById(R.id.btnSaveSettings);
        btnDowloadToken =  root.findViewById(R.id.btnDownloadToken);
        tvMessage = root.findViewById(R.id.tvMessage);
        etUserId = root.findViewById(R.id.etUserId);
        etDataHost = root.findViewById(R.id.etDataHost);

        tvLoginHostValue = root.findViewById(R.id.tvLoginHostValue);
        tvIsUncheckingAllowedLabel = root.findViewById(R.id.tvIsUncheckingAllowedLabel);
        tvIsUsingCameraLabel = root.findViewById(R.id.tvIsUsingCameraLabel);
        tvIsUsingLocalLabel = root.findViewById(R.id.tvIsUsingLocalLabel);
        tvIsUsingRemoteLabel = root.findViewById(R.id.tvIsUsingRemoteLabel);

        swIsUncheckingAllowed = root.findViewById(R.id.swIsUncheckingAllowed);
        swIsUsingCamera = root.findViewById(R.id.swIsUsingCamera);
        swIsUsingLocal = root.findViewById(R.id.swisIsUsigLocal);
        swIsUsingRemote = root.findViewById(R.id.swIsUsingRemote);
        progressBar=root.findViewById(R.id.progressBar_cyclic);

        progressBar.setVisibility(View.GONE);

        // Each switch listener saves its new state in its own Realm transaction, then redraws all
        // fields so the label text follows the switch. These listeners use realm and control,
        // which are only assigned further down, so no switch may change before that point.
        swIsUsingCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton swIsUsingCamera, boolean isUsingCamera) {
                realm.beginTransaction();
                control.setUsingCamera(swIsUsingCamera.isChecked());
                realm.commitTransaction();
                updateFieldValues();
             }
        });

        swIsUncheckingAllowed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton swIsUncheckingAllowed, boolean isUncheckingAllowed) {
                realm.beginTransaction();
                control.setUncheckingAllowed(swIsUncheckingAllowed.isChecked());
                realm.commitTransaction();
                updateFieldValues();
            }
        });

        swIsUsingLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton swIsUsingLocal, boolean isUsingLocal) {
                realm.beginTransaction();
                control.setUsingLocal(swIsUsingLocal.isChecked());
                realm.commitTransaction();
                updateFieldValues();
            }
        });


        swIsUsingRemote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton swIsUsingRemote, boolean isUsingRemote) {
                realm.beginTransaction();
                control.setUsingRemote(swIsUsingRemote.isChecked());
                realm.commitTransaction();
                updateFieldValues();
            }
        });


        // These are assigned after the listeners are attached but before the first
        // updateFieldValues call, whose setChecked calls can fire those listeners. If no Control
        // row exists, an empty one is created, so control is set from here on.
        if (realm == null) realm = Realm.getDefaultInstance();
        RealmResults<Control> controls=realm.where(Control.class).findAll();
        if (controls.size()<1) {
            realm.beginTransaction();
            control=realm.createObject(Control.class);
            realm.commitTransaction();
        } else {
            control=controls.first();
        }
        // validateJWT must run before the customerId check below, because it is what sets
        // customerId from the token.
        if (!validateJWT()){
            etDataHost.setEnabled(false);
        }

        // The download button is shown only when the token carries this exact customer ID; if the
        // signature check fails, customerId stays empty and the button is hidden.
        if (customerId.equals("cus_00000000000001")){
            btnDowloadToken.setVisibility(View.VISIBLE);
        } else {
            btnDowloadToken.setVisibility(View.GONE);

        }

        // A device ID is assigned once and stored, so later runs reuse it. It is the Android ID
        // when that is non-empty, otherwise a random UUID.
        if (control.getUniqueId().length()==0){
            String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            tvMessage.setText(androidId);
            realm.beginTransaction();
            if (androidId.length()>0){
                control.setUniqueId(androidId);
            } else {
                control.setUniqueId(UUID.randomUUID().toString());
            }
            realm.commitTransaction();
        }

        updateFieldValues();

        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        btnDowloadToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These values are read from the record when the button is pressed, so unsaved
                // text in etUserId is not sent.
                final String email = control.getUserId();
                final String uuid = control.getUniqueId();

                RequestQueue queue = Volley.newRequestQueue(getContext());
                // The response must be JSON with a status field. On "success" its fullJWT value
                // replaces the stored token; otherwise its message field is shown.
                StringRequest stringRequest = new StringRequest(Request.Method.POST, (control.getLoginHost()+"/rinv/tokenAPI.php"),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String status=jsonObject.getString("status");
                                   if (status.equals("success"))               {
                                        String message = getContext().getResources().getString(R.string.msg_token_has_been_downloaded);
                                        tvMessage.setText(message);
                                        realm = Realm.getDefaultInstance();
                                        realm.beginTransaction();
                                        // The new token is not verified here; validateJWT only
                                        // runs in onCreateView, so the token's claims take effect
                                        // the next time the view is created.
                                        control.setInitialJWT(jsonObject.getString("fullJWT"));
                                        realm.commitTransaction();
                                    } else {
                                        String message=jsonObject.getString("message");
                                        tvMessage.setText(message);
                                    }
                                }catch (Throwable t) {
                                    String message = getContext().getResources().getString(R.string.msg_error_processing_json);
                                    tvMessage.setText(message);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley reports network errors and non-success HTTP statuses here, and
                        // they are shown as raw text.
                        tvMessage.setText(error.toString());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "downloadAndroidPaperlessEventCheckingIn");
                        params.put("email", email);
                        params.put("uuid", uuid);
                        params.put("token", "Adnroid");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {

                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        return headers;
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };

                queue.add(stringRequest);


            }
        });


        return root;
    }

    /**
     * Copies the stored values into the inputs and switches, then picks each label from the switch
     * state just set, so every label matches the record. A setChecked call that changes a switch
     * fires its listener, which writes the same value back and calls this method again; that
     * nested pass sets identical values, so it stops there.
     */
    public void updateFieldValues(){
        etUserId.setText(control.getUserId());
        tvLoginHostValue.setText(control.getLoginHost());
        etDataHost.setText(control.getHost());

        swIsUsingCamera.setChecked(control.isUsingCamera());
        swIsUncheckingAllowed.setChecked(control.isUncheckingAllowed());
        swIsUsingLocal.setChecked(control.isUsingLocal());
        swIsUsingRemote.setChecked(control.isUsingRemote());


        if (swIsUsingCamera.isChecked()){
            tvIsUsingCameraLabel.setText(getContext().getResources().getString(R.string.using_camera));
        } else {
            tvIsUsingCameraLabel.setText(getContext().getResources().getString(R.string.using_scanner));
        }

        if (swIsUncheckingAllowed.isChecked()){
            tvIsUncheckingAllowedLabel.setText(getContext().getResources().getString(R.string.allow_unchecking));
        } else {
            tvIsUncheckingAllowedLabel.setText(getContext().getResources().getString(R.string.do_not_allow_unchecking));
        }

        if (swIsUsingLocal.isChecked()){
            tvIsUsingLocalLabel.setText(getContext().getResources().getString(R.string.using_local_list));
        } else {
            tvIsUsingLocalLabel.setText(getContext().getResources().getString(R.string.is_not_using_local_list));
        }

        if (swIsUsingRemote.isChecked()){
            tvIsUsingRemoteLabel.setText(getContext().getResources().getString(R.string.using_remote_list));
        } else {
            tvIsUsingRemoteLabel.setText(getContext().getResources().getString(R.string.is_not_using_remote_list));
        }
    }

    /**
     * Stores only the user ID. The switches are already saved on each change, and the data host
     * field is not written here.
     */
    void saveSettings(){
        tvMessage.setTextColor(Color.GREEN);
        tvMessage.setText("");
        realm.beginTransaction();
        control.setUserId(etUserId.getText().toString());
        realm.commitTransaction();
    }

    // Verifies the stored token against the stored RSA public key and reads its claims.
    private boolean validateJWT() {
        // The key is expected as Base64 of an X.509 SubjectPublicKeyInfo encoding; a null or
        // malformed key throws and lands in the catch.
        String publicKeyString = control.getPublicKey();
        try {
            byte[] publicBytes = Base64.decode(publicKeyString.getBytes("UTF-8"), Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            String compactJws = control.getInitialJWT();

            // parseClaimsJws checks the signature against the key and rejects an expired token,
            // throwing in either case.
            Jws<Claims> jws = Jwts.parserBuilder()
                    .setSigningKey(publicKey)
                    .build()
                    .parseClaimsJws(compactJws);
            // A missing claim comes back as null, and get with a type throws if the claim holds a
            // different type.
            check = jws.getBody().get("check", String.class);
            customerId = jws.getBody().get("customerID", String.class);
            chargeId = jws.getBody().get("chargeID", String.class);
            limitExport = jws.getBody().get("limitExport", Integer.class);
            tvMessage.setText(""+limitExport);
            // For this customer ID, local list use is forced on and both the local and remote
            // switches and the data host field are locked. updateFieldValues runs before the local
            // switch is disabled so that it shows the forced value.
            if (customerId.equals("cus_00000000000001")) {
                swIsUsingRemote.setEnabled(false);
                etDataHost.setEnabled(false);
                realm.beginTransaction();
                control.setUsingLocal(true);
                realm.commitTransaction();
                updateFieldValues();
                swIsUsingLocal.setEnabled(false);

            }
        } catch (Exception e){
            // Any failure (bad key, bad signature, expiry or claim type) disables data host
            // editing and shows the exception text. Claim fields set before the failure keep their
            // new values.
            etDataHost.setEnabled(false);
            tvMessage.setText("error:"+e.toString());
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

}
