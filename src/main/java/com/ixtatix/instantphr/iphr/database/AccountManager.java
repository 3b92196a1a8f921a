/*
 * Lazily created singleton that holds the state of the account in use: its settings and decrypted
 * token, the patient record list with a selected index, the menu XML, and a saved snapshot to
 * return to later. load fills the account fields from PhrDatabaseHelper. The record-list methods
 * keep selectedIndex pointing into recordList, and getSelectedRecord reads through it. An
 * accountId of 0 means no account, and a savedIndex of 0 means no saved state.
 */
package com.ixtatix.instantphr.iphr.database;

import android.content.Context;
import android.util.Log;

import com.ixtatix.instantphr.iphr.security.KeyStoreHelper;
import com.ixtatix.instantphr.iphr.model.ListItem;
import com.ixtatix.instantphr.iphr.model.ReadingDetails;
import com.ixtatix.instantphr.iphr.model.TreeNode;
import com.ixtatix.instantphr.soap.PatientRecord;
import com.ixtatix.instantphr.soap.RecordList;
import com.ixtatix.instantphr.soap.BelnovelRecordInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountManager {
	private static AccountManager instance;
	private static final String logTag =  AccountManager.class.toString();
	int accountId;
	boolean loginPending;
	ReadingDetails  currentAccount;
	String serviceUrl;
	private String token;
	private String siteUrl;
	private String loginUrl;
	private boolean ready;
	private String menuXml;
	private int notificationCount;
	private String username;
	private ArrayList<TreeNode> menuItems;
	private RecordList recordList;
	private BelnovelRecordInfo dataSession;
	
	boolean rememberLogin=false;

	/**
	 * Index into recordList. It starts at 0, and getSelectedRecord treats -1 as no selection.
	 * Every selection method leaves it unchanged when nothing matches, except that a new list
	 * too short for it sets it back to 0, or to -1 when the new list is empty.
	 */
	private int selectedIndex;

	private int savedIndex;

	private com.ixtatix.instantphr.soap.AppConfig savedAccount;

	private String savedMenuXml;
	HashMap <String,String> settings=new HashMap<String,String>() ;
	protected AccountManager(){}

	/**
	 * synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized AccountManager getInstance(){
		if(instance==null){
			instance=new AccountManager();
		}
		return instance;
	}

	private String notifyUrl;

	boolean pinRequired;



	/**
	 * True when at least one account is stored; a database error is logged and reported as false.
	 */
	public  boolean hasAccounts(Context ctx) {

		try {

			PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(ctx);
			List<ReadingDetails> accounts=db.getAccounts();

			if(accounts.size()>0) return true;
		} catch (Exception e) {

			
			Log.d(logTag,e.getLocalizedMessage());

		}

		return false;

	
}

	public int getAccountId() {
		return accountId;
	}
	public boolean isLoginPending() {
		return loginPending;
	}
	public ReadingDetails getCurrentAccount() {
		return currentAccount;
	}

	

	/**
	 * Only keys that are present overwrite loginUrl, siteUrl, token and notifyUrl, so a missing
	 * key keeps the value from an earlier load. PINCODE sets pinRequired by being present,
	 * whatever its value. The account must exist, because its display value becomes the service
	 * URL.
	 */
	public void load(int accountId, Context ctx, boolean autoLogin  ) {

		PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(ctx);
		this.accountId= accountId;
		currentAccount=db.getAccount(accountId);

		pinRequired=false;

		settings.clear();

		List<ListItem> items=db.getAccountSettings(accountId);

		if(items.size()>0){

			for (ListItem li:items){

				if (li.getName().compareTo("LOGINURL")==0)  loginUrl=li.getSubtitle();
				if (li.getName().compareTo("SITEURL")==0)  siteUrl=li.getSubtitle();

				// Stored tokens are decrypted here under the "instantPHR" key alias.
				if (li.getName().compareTo("TOKEN")==0)   token=KeyStoreHelper.getInstance().decrypt("instantPHR",li.getSubtitle() );


				if (li.getName().compareTo("PINCODE")==0) pinRequired=true;

				if (li.getName().compareTo("NOTIFYURL")==0) notifyUrl=li.getSubtitle();

				settings.put(li.getName(), li.getSubtitle());

			}

		}

		


		serviceUrl=currentAccount.getDisplayValue();

		this.rememberLogin=autoLogin;
		loginPending=false;






	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public boolean isLoggedIn() {
		return accountId!=0;
	}

	/**
	 * Resets only the account and the login flags; URLs, token, records and saved state are kept.
	 */
	public void clear() {


		accountId=0;


		currentAccount=null;
		loginPending=false;		
		pinRequired=false;
	}

	public String getToken() {
		return token;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	/** The address the menu's relative paths are joined to. */
	public String getBaseUrl() {
		return siteUrl + "/";
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setMenuXml(String xml) {

		menuXml=xml;
	}

	public String getMenuXml() {
		return menuXml;
	}

	public void setNotificationCount(int notificationCount) {

		this.notificationCount=notificationCount;
	}

	public int getNotificationCount() {
		return notificationCount;
	}

	public void setUsername(String cur) {
		username=cur;

	}
	public String getUsername() {
		return username;
	}

	public boolean isUsernameEmpty() {
		return username==null || username.compareTo("")==0;
	}

	public RecordList getRecordList() {
		return recordList;
	}

	/**
	 * Casts each entry of recordList into a typed copy, so recordList must be set first.
	 */
	public ArrayList<PatientRecord> getRecords() {

		ArrayList<PatientRecord> l = new ArrayList<PatientRecord>();

		for (int i = 0; i < recordList.size(); i++)   l.add((PatientRecord) recordList.get(i));

		return l;
	}

	/**
	 * Selects the last record flagged isCurrentlySelected; if none is flagged, selectedIndex keeps
	 * its old value, or becomes 0 (-1 for an empty list) when the old value is past the end of
	 * the new list.
	 */
	public void setRecordList(RecordList list) {

		this.recordList=list;
		if (selectedIndex >= list.size()) selectedIndex = list.isEmpty() ? -1 : 0;
		
		for (int i = 0; i < list.size(); i++) {
			if( ((PatientRecord) list.get(i)).isCurrentlySelected)
				selectedIndex=i;

		}
	}

	/**
	 * A case-insensitive guid match wins and stops the scan; otherwise the last flagged record
	 * seen wins. Example: for [A flagged, B, C with guid x], code x gives 2 and code y gives 0. A
	 * null or empty code falls back to the flags alone. With neither, a selection past the end of
	 * the new list becomes 0, or -1 for an empty list.
	 */
	public void setRecordListAndSelect(RecordList list, String selectedRecordCode) {

		this.recordList = list;
		if (selectedIndex >= list.size()) selectedIndex = list.isEmpty() ? -1 : 0;

		for (int i = 0; i < list.size(); i++) {

			PatientRecord rec=((PatientRecord) list.get(i));

			if (selectedRecordCode != null && !selectedRecordCode.isEmpty() && rec.recordGuid.equalsIgnoreCase(selectedRecordCode)  ) {

				selectedIndex = i;
				break;
			}
			else {
			if (rec.isCurrentlySelected)
				selectedIndex = i;
			}

		}

		}

	/**
	 * Selects the first case-insensitive guid match; with no match the selection stays as it was.
	 */
	public void selectRecord(String selectedRecordCode) {

		
		
		for (int i = 0; i < recordList.size(); i++) {

				 final PatientRecord rec = ((PatientRecord) recordList.get(i));
			
			 if (rec.recordGuid.equalsIgnoreCase(selectedRecordCode)) {

			    selectedIndex = i;

			    break;
			 }
		}
		

		}


	/**
	 * Unlike selectRecord it scans the whole list, so the last match wins.
	 */
	public void selectMatchingRecords(String matchingRecordCode) {

		
		
		for (int i = 0; i < recordList.size(); i++) {

				 final PatientRecord rec = ((PatientRecord) recordList.get(i));
			
			 if (rec.recordGuid.equalsIgnoreCase(matchingRecordCode)) {

			    selectedIndex = i;
			 }

			
		}
		

		}
	/**
	 * Returns the first flagged record and selects it, or returns null and leaves the selection
	 * alone when none is flagged.
	 */
	public PatientRecord getDefaultRecord() {

		PatientRecord rec = null;
		for (int i = 0; i < recordList.size(); i++) {

			rec = ((PatientRecord) recordList.get(i));
			if (rec.isCurrentlySelected) {

				selectedIndex = i;

				return rec;
			}
		}

		return null;
	}
	
	public PatientRecord getSelectedRecord() {


		return selectedIndex!=-1 && recordList!=null?(PatientRecord) recordList.get(selectedIndex):null;

		}
	
	/**
	 * Returns the position of the first case-insensitive guid match, or -1 when no list is loaded
	 * or nothing matches.
	 */
	public int indexOfRecord(String guid) {


		if (recordList != null) {
	       for (int i = 0; i < recordList.size(); i++) {
		   if  (((PatientRecord) recordList.get(i)).recordGuid.compareToIgnoreCase(guid)==0) return i;
		  
			}
		   
		   
		}    
		return -1;
		
		}



	public int getSelectedIndex() {
		Log.d(logTag, "getCurrentSelectedRecordIndex = " + selectedIndex);
		return selectedIndex;
	}

	public void setSelectedIndex(int value) {
		Log.d(logTag, "setCurrentSelectedRecordIndex = " + value);

		selectedIndex = value;

	}

	public boolean isTokenMatch(Context ctx, String token) {

		// Compares with the token decrypted by load; a token that could not be decrypted matches
		// none.
		return token.equals(this.token);

	}
	public boolean hasToken(Context ctx  , String token) {

		// Looks up the TOKEN setting by its encrypted value and returns that result's isUnset()
		// flag, so the match is made on ciphertext.
		return  PhrDatabaseHelper.getInstance(ctx).getAccountSettingByKeyValue("TOKEN", KeyStoreHelper.getInstance().encrypt("instantPHR",token)).isUnset();

	}
	public void setReady(boolean b) {
		this.ready=b;

	}
	public boolean isReady() {
		return this.ready;

	}

	/**
	 * True only when exactly one account is stored and its unit is "Pending"; errors are logged
	 * and give false.
	 */
	public boolean isSinglePending(Context ctx) {

		try {
			PhrDatabaseHelper db = PhrDatabaseHelper.getInstance(ctx);
			List<ReadingDetails> accounts=db.getAccounts();

			return (db.getAccounts().size()==1  && accounts.get(0).getUnit().compareTo("Pending")==0);
				} catch (Exception e) {

			
			Log.d(logTag,e.getLocalizedMessage());

		}


		return false;
	}


	/**
	 * Stores accountId as savedIndex, so hasSavedState is false if no account was loaded.
	 */
	public void saveState() {
		this.savedIndex=accountId;
		this.savedAccount=AppConfig.getAccountInfo();
		this.savedMenuXml= menuXml;
	}

	public boolean hasSavedState() {
		return this.savedIndex!=0;
	}

	public int getSavedIndex() {
		return savedIndex ; 
	}

	
	public com.ixtatix.instantphr.soap.AppConfig getSavedAccount() {
		return savedAccount ; 
	}


	public String getSavedMenuXml() {
		return savedMenuXml ; 
	}

	/**
	 * Sets the same zero value that hasSavedState treats as no saved state.
	 */
	public void clearSavedState() {
		this.savedIndex=0;
		this.savedMenuXml="";
		this.savedAccount=null;
		
	}

	public void setMenuItems(ArrayList<TreeNode> menuItems) {
		this.menuItems=menuItems;
		
	}

	public void setDataSession(BelnovelRecordInfo info)  {
		this.dataSession=info;
		
	}
	
	public BelnovelRecordInfo getDataSession()  {
		return this.dataSession;
		
	}
	
	public void startNewSession() {
		dataSession=new BelnovelRecordInfo();
		
	}


}
