/*
 * The four actions: auto-login, change record, change language, auto-login and change.
 */
package com.ixtatix.instantphr.iphr.database;

public enum ActionType {
 AUTOLOGIN,
 CHANGERECORD,
 CHANGELANGUAGE,
 AUTOLOGINANDCHANGE;

}
