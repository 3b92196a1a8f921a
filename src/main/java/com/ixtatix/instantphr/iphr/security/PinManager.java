/*
 * Keeps one shared PIN state: an in-memory PIN and a PinMode set by callers. checkPin compares a
 * typed PIN with the one stored encrypted for an account. The stored value is decrypted with the
 * "instantPHR" key, so KeyStoreHelper.init must have run first.
 */
package com.ixtatix.instantphr.iphr.security;

import android.content.Context;

import com.ixtatix.instantphr.iphr.database.PhrDatabaseHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;

/* Manages the creation and validation of the application's PIN code.
 */
public class PinManager {
    private PinMode mode;
    private String pin;
    private static PinManager instance=null;

    private PinManager(){}

    public static PinManager getInstance() {
        //allocate a new object upon first run
        if (instance == null) {
            instance = new PinManager();
        }
        return instance;
    }

    public boolean checkPin(String pin, int accountId, Context context){
        PhrDatabaseHelper db=PhrDatabaseHelper.getInstance(context);
        ListItem pinHash=db.getAccountSetting(accountId,"PINCODE");
        // If the account has no PINCODE setting, no PIN can match.
        if(pinHash.isUnset())
            return false;
        String decryptedPin = KeyStoreHelper.getInstance().decrypt("instantPHR", pinHash.getSubtitle());
        // A failed decryption returns null, which no typed PIN equals, so the check is false.
        return pin.equals(decryptedPin);
    }

    public void setPin(String pin){
        this.pin=pin;
    }

    public boolean isPinUnset(){
        return (pin==null);
    }

    /**
     * Works only on the in-memory pin, which must be set; a null held pin makes compareTo throw.
     */
    public boolean clearPinIfMatches(String pin) {
        if(this.pin.compareTo(pin)==0){
            this.pin=null;
            return true;
        }else{
            return false;
        }
    }

    public PinMode getMode(){
        return mode;
    }

    public void setMode(PinMode mode) {
        this.mode=mode;
    }

    public void clearPin() {
        this.pin=null;
    }
}
