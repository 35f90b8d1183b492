/*
 * Realm model for the app's settings. Screens read its flags to decide whether a scan is checked
 * against the local guest list, the server, or both. They also use it to decide whether check-out
 * is offered and whether the camera replaces the typed code field. The import screen stores the
 * file names it used here.
 */
package com.valbevan.paperlesseventcheckingin.Models;

import io.realm.RealmObject;

/**
 * Realm-stored settings, kept as a single row. loginHost points at the check-in and licence
 * server; a new row has no key or token and an empty uniqueId.
 */
public class Control extends RealmObject {

    private String userId = "";
    /**
     * A server listening on this port is reached without any setting being changed.
     */
    private String loginHost = "http://localhost:8099";
    private String host;
    private String uniqueId = "";
    private String publicKey;
    private String initialJWT = "";
    /**
     * After an import, this holds the file name that the import screen used.
     */
    private String importFile;
    private String exportFile;
    /**
     * Until their setters are called, all four flags are false. That means no camera, no list
     * consulted, and checked-in guests cannot be checked out.
     */
    private boolean usingCamera;
    private boolean uncheckingAllowed;
    private boolean usingLocal;
    private boolean usingRemote;

    public String getUserId() { return userId; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getLoginHost() { return loginHost; }

    public String getHost() { return host; }

    public String getUniqueId() { return uniqueId; }

    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }

    public String getPublicKey() { return publicKey; }

    public String getInitialJWT() { return initialJWT; }

    public void setInitialJWT(String initialJWT) { this.initialJWT = initialJWT; }

    public String getImportFile() { return importFile; }

    public void setImportFile(String importFile) { this.importFile = importFile; }

    public String getExportFile() { return exportFile; }

    public void setExportFile(String exportFile) { this.exportFile = exportFile; }

    public boolean isUsingCamera() { return usingCamera; }

    public void setUsingCamera(boolean usingCamera) { this.usingCamera = usingCamera; }

    public boolean isUncheckingAllowed() { return uncheckingAllowed; }

    public void setUncheckingAllowed(boolean uncheckingAllowed) { this.uncheckingAllowed = uncheckingAllowed; }

    public boolean isUsingLocal() { return usingLocal; }

    public void setUsingLocal(boolean usingLocal) { this.usingLocal = usingLocal; }

    public boolean isUsingRemote() { return usingRemote; }

    public void setUsingRemote(boolean usingRemote) { this.usingRemote = usingRemote; }
}
