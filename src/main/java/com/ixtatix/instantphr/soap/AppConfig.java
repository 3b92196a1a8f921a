/*
 * Maps the service configuration SOAP response onto public fields through the index-based property
 * methods that ksoap2 serialization uses. The same index selects a field in getProperty, names and
 * types it in getPropertyInfo, and assigns it in setProperty. ksoap2 takes the number of
 * properties from getPropertyCount and walks indices from 0 up to that count. The three switches
 * and the declared fields must therefore stay in the same order and length.
 */
package com.ixtatix.instantphr.soap;

import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.PropertyInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Type-safe object representation of WS service configuration response.
 */
public class AppConfig extends SoapEntity {
    /**
     * The declaration order of these fields mirrors indices 0 to 22 in the switches below.
     */
    public String siteUrl;
    public String registrationUrl;
    public String tokenUrl;
    public String loginUrl;
    public boolean isPinEnabled;
    public String siteInfoUrl;
    public String congratulationsUrl;
    public boolean isPersonSpecificCodeEnabled;
    public String deAuthUrl;
    public String notificationPageUrl;
    public String refreshCacheUrl;
    public String hvRedirectUrl;
    public boolean isMiniMenuEnabled;
    public String signoutUrl;
    public String recordSwitcherUrl;
    public String recordSwitcherSuccessUrl;
    public int autoLockTimeOutSeconds;
    public String sessionExpiredUrl;
    public String pinCodeHelpUrl;
    public String vitalSnapUrl;
    public String blueToothUrl;
    public boolean isBelnovelEnabled;
    /**
     * Index 22; a list of SoapPrimitive elements, described only as Vector in getPropertyInfo.
     */
    public Vector<SoapPrimitive> authRequiredShellPages;

    @Override
    public Object getProperty(int i) {
        switch (i) {
            case 0:
                return siteUrl;
            case 1:
                return registrationUrl;
            case 2:
                return tokenUrl;
            case 3:
                return loginUrl;
            case 4:
                return isPinEnabled;
            case 5:
                return siteInfoUrl;
            case 6:
                return congratulationsUrl;
            case 7:
                return isPersonSpecificCodeEnabled;
            case 8:
                return deAuthUrl;
            case 9:
                return notificationPageUrl;
            case 10:
                return refreshCacheUrl;
            case 11:
                return hvRedirectUrl;
            case 12:
                return isMiniMenuEnabled;
            case 13:
                return signoutUrl;
            case 14:
                return recordSwitcherUrl;
            case 15:
                return recordSwitcherSuccessUrl;
            case 16:
                // Index 16 is the only int property; getPropertyInfo reports it as Integer.
                return autoLockTimeOutSeconds;
            case 17:
                return sessionExpiredUrl;
            case 18:
                return pinCodeHelpUrl;
            case 19:
                return vitalSnapUrl;
            case 20:
                return blueToothUrl;
            case 21:
                return isBelnovelEnabled;
            case 22:
                return authRequiredShellPages;
        }
        return null;
    }

    @Override
    public int getPropertyCount() {
        // The count comes from reflection over declared fields and is currently 23, so indices 0
        // to 22 are queried. Any field added to this class, even one not meant for the wire,
        // raises the count and needs matching cases in all three switches.
        return AppConfig.class.getDeclaredFields().length;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        switch (index) {
            case 0:
                info.name = "SiteUrl";
                info.type = String.class;
                break;
            case 1:
                info.name = "RegistrationUrl";
                info.type = String.class;
                break;
            case 2:
                info.name = "TokenUrl";
                info.type = String.class;
                break;
            case 3:
                info.name = "LoginUrl";
                info.type = String.class;
                break;
            case 4:
                info.name = "IsPinEnabled";
                info.type = Boolean.class;
                break;
            case 5:
                info.name = "SiteInfoUrl";
                info.type = String.class;
                break;
            case 6:
                info.name = "CongratulationsUrl";
                info.type = String.class;
                break;
            case 7:
                info.name = "IsPersonSpecificCodeEnabled";
                info.type = Boolean.class;
                break;
            case 8:
                info.name = "DeAuthUrl";
                info.type = String.class;
                break;
            case 9:
                info.name = "NotificationPageUrl";
                info.type = String.class;
                break;
            case 10:
                info.name = "RefreshCacheUrl";
                info.type = String.class;
                break;
            case 11:
                info.name = "HVRedirectUrl";
                info.type = String.class;
                break;
            case 12:
                info.name = "IsMiniMenuEnabled";
                info.type = Boolean.class;
                break;
            case 13:
                info.name = "SignoutUrl";
                info.type = String.class;
                break;
            case 14:
                info.name = "RecordSwitcherUrl";
                info.type = String.class;
                break;
            case 15:
                info.name = "RecordSwitcherSuccessUrl";
                info.type = String.class;
                break;
            case 16:
                info.name = "AutoLockTimeOutSeconds";
                info.type = Integer.class;
                break;
            case 17:
                info.name = "SessionExpiredUrl";
                info.type = String.class;
                break;
            case 18:
                info.name = "PinCodeHelpUrl";
                info.type = String.class;
                break;
            case 19:
                info.name = "VitalSnapUrl";
                info.type = String.class;
                break;
            case 20:
                info.name = "BlueToothUrl";
                info.type = String.class;
                break;
            case 21:
                info.name = "IsBelnovelEnabled";
                info.type = Boolean.class;
                break;
            case 22:
                info.name = "AuthRequiredShellPages";
                // Typed only as Vector, so the element type is not described here; setProperty
                // casts the value to Vector of SoapPrimitive.
                info.type = Vector.class;
                break;
            // Unknown indices leave info unchanged.
            default:
                break;
        }
    }

    @Override
    public void setProperty(int index, Object value) {
        switch (index) {
            case 0:
                siteUrl = (String) value;
                break;
            case 1:
                registrationUrl = (String) value;
                break;
            case 2:
                tokenUrl = (String) value;
                break;
            case 3:
                loginUrl = (String) value;
                break;
            case 4:
                isPinEnabled = (boolean) value;
                break;
            case 5:
                siteInfoUrl = (String) value;
                break;
            case 6:
                congratulationsUrl = (String) value;
                break;
            case 7:
                isPersonSpecificCodeEnabled = (boolean) value;
                break;
            case 8:
                deAuthUrl = (String) value;
                break;
            case 9:
                notificationPageUrl = (String) value;
                break;
            case 10:
                refreshCacheUrl = (String) value;
                break;
            case 11:
                hvRedirectUrl = (String) value;
                break;
            case 12:
                isMiniMenuEnabled = (boolean) value;
                break;
            case 13:
                signoutUrl = (String) value;
                break;
            case 14:
                recordSwitcherUrl = (String) value;
                break;
            case 15:
                recordSwitcherSuccessUrl = (String) value;
                break;
            case 16:
                autoLockTimeOutSeconds = (int) value;
                break;
            case 17:
                sessionExpiredUrl = (String) value;
                break;
            case 18:
                pinCodeHelpUrl = (String) value;
                break;
            case 19:
                vitalSnapUrl = (String) value;
                break;
            case 20:
                blueToothUrl = (String) value;
                break;
            case 21:
                isBelnovelEnabled = (boolean) value;
                break;
            case 22:
                // Unchecked cast: element types are not verified here, so a non-SoapPrimitive
                // element fails only where it is later read.
                authRequiredShellPages = (Vector<SoapPrimitive>) value;
                break;
            // Out-of-range indices are ignored rather than reported.
            default:
                break;
        }
    }
}
