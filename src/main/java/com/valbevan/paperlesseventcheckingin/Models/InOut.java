/*
 * Records one guest entry or exit as a Realm object: a timestamp, plus a flag that is true for
 * checking in and false for checking out.
 */
package com.valbevan.paperlesseventcheckingin.Models;

import io.realm.RealmObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InOut extends RealmObject {

    public Date actionDate;
    private String actionDateString;
    public boolean isCheckingIn;

    public InOut() {
    }

    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    public boolean isCheckingIn() {
        return isCheckingIn;
    }

    public void setCheckingIn(boolean checkingIn) {
        isCheckingIn = checkingIn;
    }

    public String getActionDateString() {
        // Uses the same KK pattern as Guest, with hours 00 to 11 plus AM or PM. A null actionDate
        // gives an empty string.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy KK:mm:ss a", Locale.US);
        if (getActionDate() != null) {
            return df.format(getActionDate());
        }
        return  "";
    }

}
