/*
 * Caches the app's worklist, DICOM destination, date-range and patient settings in static fields,
 * and persists each change through SettingsStore. Each setter writes one value to the store under
 * its key and updates the matching field. Each getter only returns the field. loadSettings refills
 * every field from the store, so fields keep their initial empty values until it runs. The class
 * also has two helpers that probe or hide the soft keyboard through InputMethodManager.
 */
package com.valvatix.valvatix;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.render.SettingsStore;

public class AppSettings
{
	public static String storedPatientId = "";
	public static String storedPatientName = "";
	public static String storedPhysician = "";
	
    /**
     * Works by trying to hide the keyboard first, because the hide call's result is the only
     * signal used to decide whether the keyboard was showing.
     */
    public static boolean toggleKeyboard( Context context, View view )
    {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // return true for keyboard is visible and returns false for invisible case
        if( inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), 0 ) )
        {
            // The hide succeeded, so the keyboard was up; it is shown again at once, so on this
            // path the keyboard ends up visible after the probe.
            inputMethodManager.showSoftInput( view, 0 );
            return true;
        }
        else
        {
            // The hide call returned false, so nothing is re-shown and the keyboard's state is
            // left unchanged.
            return false;
        }
    }
    
    public static void hideKeyboard(EditText _editText, Context context)
    {
    	// Either argument may be null; the method then does nothing instead of failing on
    	// getSystemService or getWindowToken.
    	if ((_editText == null) || (context == null))
    	{
    		return;
    	}
    	
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 passes no extra hide options; the boolean result is ignored here.
        imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0); // hide key board
        
    }
    
    /**
     * Each *Key names a SettingsStore entry and the field after it caches that entry's value; all
     * caches start as "" until loadSettings or a setter replaces them.
     */
    public static String startDateKey = "START_DATE";
    public static String startDate    = "";
    
    public static String endDateKey = "END_DATE";
    public static String endDate = "";
    
    public static String patientIdKey = "PATIENT_ID";
    public static String patientId    = "";
    
    public static String patientNameKey = "PATIENT_NAME";
    public static String patientName = "";
    
    public static String physicianKey = "PHYSICIAN";
    public static String physician = "";
    

    
    public static String storeStudyDateKey = "STORE_STUDY_DATE";
    public static String storeStudyDate = "";
    
    /**
     * The STORE_* keys have no companion field in this block; their values live in the stored*
     * fields at the top of the class, except storeStudyDate.
     */
    public static String storePatientIdKey = "STORE_PATIENT_ID";
    
    public static String storePatientNameKey = "STORE_PATIENT_NAME";
    
    public static String storePhysicianKey = "STORE_PHYSICIAN";
    
    /**
     * These keys are used only by the setters and loadSettings below, so callers reach the stored
     * values through the accessors.
     */
    private static String mwlTheAETitleKey = "MWL_THE_AE_TITLE";
    private static String mwlAETitleKey = "MWL_AE_TITLE";
    private static String mwlIpKey = "MWL_IP";
    private static String mwlPortKey = "MWL_PORT";
    
    /**
     * For dcm1 the AE title is written and read under dcm1TheAETitleKey, both in setDcm1AeTitle
     * and in loadSettings; there is no separate dcm1 AE-title key.
     */
    private static String dcm1TheAETitleKey = "DCM1_THE_AE_TITLE";
    private static String dcm1HospitalKey = "DCM1_HOSPITAL";
    private static String dcm1IpKey = "DCM1_IP";
    private static String dcm1PortKey = "DCM1_PORT";
    private static String dcm1PhysicianKey = "DCM1_PHYSICIAN";
    
    /**
     * For dcm2 the AE title instead goes through dcm2AETitleKey in both setDcm2AeTitle and
     * loadSettings.
     */
    private static String dcm2TheAETitleKey = "DCM2_THE_AE_TITLE";
    private static String dcm2AETitleKey = "DCM2_AE_TITLE";
    private static String dcm2IpKey = "DCM2_IP";
    private static String dcm2PortKey = "DCM2_PORT";
    private static String dcm2DeleteKey = "DCM2_DELETE";
    
    public static String mwlAETitle = "";
    public static String mwlIp = "";
    public static String mwlPort = "";
    
    public static String dcm1AETitle = "";
    public static String dcm1Hospital = "";
    public static String dcm1Ip = "";
    public static String dcm1Port = "";
    public static String dcm1Physician = "";
    
    public static String dcm2AETitle = "";
    public static String dcm2Ip = "";
    public static String dcm2Port = "";
    /**
     * The only boolean setting; it is saved with putBoolean and loaded with getBoolean, defaulting
     * to false when absent.
     */
    public static boolean dcm2Delete = false;
    
    public static String getDcm1AeTitle()
	{
		return dcm1AETitle;
	}

	/**
	 * The setters pass null to getInstance, unlike loadSettings, which passes a Context. This one
	 * writes to the store first and then updates the cached field, so getDcm1AeTitle sees the new
	 * value only after the call returns.
	 */
	public static void setDcm1AeTitle(String dcm1AeTitle)
	{
		SettingsStore.getInstance(null).putString(dcm1TheAETitleKey,dcm1AeTitle);
		AppSettings.dcm1AETitle = dcm1AeTitle;
	}

	public static String getDcm2AeTitle()
	{
		return dcm2AETitle;
	}

	public static void setDcm2AeTitle(String dcm2AeTitle)
	{
		SettingsStore.getInstance(null).putString(dcm2AETitleKey,dcm2AeTitle);
		AppSettings.dcm2AETitle = dcm2AeTitle;
	}

	public static String getDcm2Ip()
	{
		return dcm2Ip;
	}

	public static void setDcm2Ip(String dcm2Ip)
	{
		SettingsStore.getInstance(null).putString(dcm2IpKey,dcm2Ip);
		AppSettings.dcm2Ip = dcm2Ip;
	}

	public static String getDcm2Port()
	{
		return dcm2Port;
	}

	public static void setDcm2Port(String dcm2Port)
	{
		SettingsStore.getInstance(null).putString(dcm2PortKey,dcm2Port);
		AppSettings.dcm2Port = dcm2Port;
	}

	public static String getMwlAeTitle()
	{
		return mwlAETitle;
	}

	public static void setMwlAeTitle(String mwlAeTitle)
	{
		SettingsStore.getInstance(null).putString(mwlAETitleKey,mwlAeTitle);
		AppSettings.mwlAETitle = mwlAeTitle;
	}

	public static String getMwlIp()
	{
		return mwlIp;
	}

	public static void setMwlIp(String mwlIp)
	{
		SettingsStore.getInstance(null).putString(mwlIpKey,mwlIp);
		AppSettings.mwlIp = mwlIp;
	}

	public static String getMwlPort()
	{
		return mwlPort;
	}

	public static void setMwlPort(String mwlPort)
	{
		SettingsStore.getInstance(null).putString(mwlPortKey,mwlPort);
		AppSettings.mwlPort = mwlPort;
	}

	public static String getDcm1Hospital()
	{
		return dcm1Hospital;
	}

	public static void setDcm1Hospital(String dcm1Hospital)
	{
		SettingsStore.getInstance(null).putString(dcm1HospitalKey,dcm1Hospital);
		AppSettings.dcm1Hospital = dcm1Hospital;
	}

	public static String getDcm1Ip()
	{
		return dcm1Ip;
	}

	public static void setDcm1Ip(String dcm1Ip)
	{
		SettingsStore.getInstance(null).putString(dcm1IpKey,dcm1Ip);
		AppSettings.dcm1Ip = dcm1Ip;
	}

	public static String getDcm1Port()
	{
		return dcm1Port;
	}

	public static void setDcm1Port(String dcm1Port)
	{
		SettingsStore.getInstance(null).putString(dcm1PortKey,dcm1Port);
		AppSettings.dcm1Port = dcm1Port;
	}

	public static String getDcm1Physician()
	{
		return dcm1Physician;
	}

	public static void setDcm1Physician(String dcm1Physician)
	{
		SettingsStore.getInstance(null).putString(dcm1PhysicianKey,dcm1Physician);
		AppSettings.dcm1Physician = dcm1Physician;
	}

	public static String getEndDate()
	{
		return endDate;
	}

	public static void setEndDate(String endDate)
	{
		// The date and patient setters update the field before persisting; after a normal return
		// both orders leave the field and the stored entry equal.
		AppSettings.endDate = endDate;
		SettingsStore.getInstance(null).putString(endDateKey,endDate);
	}

	public static String getStartDate()
	{
		return startDate;
	}

	public static void setStartDate(String startDate)
	{
		AppSettings.startDate = startDate;
		SettingsStore.getInstance(null).putString(startDateKey,startDate);
	}

	public static String getPatientId()
	{
		return patientId;
	}

	public static void setPatientId(String patientId)
	{
		AppSettings.patientId = patientId;
		SettingsStore.getInstance(null).putString(patientIdKey,patientId);
	}

	public static String getPatientName()
	{
		return patientName;
	}

	public static void setPatientName(String patientName)
	{
		AppSettings.patientName = patientName;
		SettingsStore.getInstance(null).putString(patientNameKey,patientName);
	}

	public static String getPhysician()
	{
		return physician;
	}

	public static void setPhysician(String physician)
	{
		AppSettings.physician = physician;
		SettingsStore.getInstance(null).putString(physicianKey,physician);
	}

	public static String getStoreStudyDate()
	{
		return storeStudyDate;
	}

	public static void setStoreStudyDate(String storeStudyDate)
	{
		SettingsStore.getInstance(null).putString(storeStudyDateKey,storeStudyDate);
		AppSettings.storeStudyDate = storeStudyDate;
	}

	public static String getStorePatientId()
	{
		// Reads storedPatientId, the same field loadSettings fills from STORE_PATIENT_ID.
		return storedPatientId;
	}

	public static void setStorePatientId(String storePatientId)
	{
		SettingsStore.getInstance(null).putString(storePatientIdKey,storePatientId);
		// Assigned without the class prefix because the parameter name storePatientId does not
		// shadow the field storedPatientId.
		storedPatientId = storePatientId;
	}

	public static String getStorePatientName()
	{
		return storedPatientName;
	}

	public static void setStorePatientName(String storePatientName)
	{
		SettingsStore.getInstance(null).putString(storePatientNameKey,storePatientName);
		AppSettings.storedPatientName = storePatientName;
	}

	public static String getStorePhysician()
	{
		return storedPhysician;
	}

	public static void setStorePhysician(String storePhysician)
	{
		SettingsStore.getInstance(null).putString(storePhysicianKey,storePhysician);
		storedPhysician = storePhysician;
	}
	
	public static void setDcm2Delete(boolean dcm2Delete)
	{
		// Persisted as a boolean, so it must be read back with getBoolean as loadSettings does.
		SettingsStore.getInstance(null).putBoolean(dcm2DeleteKey,dcm2Delete);
		AppSettings.dcm2Delete = dcm2Delete;
	}

	public static boolean isDcm2Delete()
	{
		return dcm2Delete;
	}

	/**
	 * Overwrites every cached field from the store. An entry that was never saved becomes "" (or
	 * false for dcm2Delete). For example, with nothing saved under MWL_PORT, getMwlPort returns ""
	 * afterwards. Calling it again discards any field value that did not go through a setter.
	 */
	public static void loadSettings(Context context)
	{
		// The Context given here is the only one this class hands to SettingsStore.
		SettingsStore mySettings = SettingsStore.getInstance(context);
		mySettings.getString(mwlTheAETitleKey,"");
		mwlAETitle = mySettings.getString(mwlAETitleKey,"");  
		mwlIp = mySettings.getString(mwlIpKey,"");              
		mwlPort = mySettings.getString(mwlPortKey,"");
		
		// Loads dcm1AETitle from the same key setDcm1AeTitle writes.
		dcm1AETitle = mySettings.getString(dcm1TheAETitleKey,"");    
		dcm1Hospital = mySettings.getString(dcm1HospitalKey,"");           
		dcm1Ip = mySettings.getString(dcm1IpKey,"");           
		dcm1Port = mySettings.getString(dcm1PortKey,"");
		dcm1Physician = mySettings.getString(dcm1PhysicianKey,"");
		
		mySettings.getString(dcm2TheAETitleKey,"");
		// Loads dcm2AETitle from the same key setDcm2AeTitle writes.
		dcm2AETitle = mySettings.getString(dcm2AETitleKey,"");         
		dcm2Ip = mySettings.getString(dcm2IpKey,"");           
		dcm2Port = mySettings.getString(dcm2PortKey,"");       
		dcm2Delete = mySettings.getBoolean(dcm2DeleteKey,false);
		
		startDate = mySettings.getString(startDateKey,"");          
		endDate = mySettings.getString(endDateKey,"");      
		patientId = mySettings.getString(patientIdKey,"");          
		patientName = mySettings.getString(patientNameKey,"");        
		physician = mySettings.getString(physicianKey,"");      
		storeStudyDate = mySettings.getString(storeStudyDateKey,"");     
		// The stored* fields load last, from the STORE_* keys, and are independent of patientId,
		// patientName and physician loaded just above.
		storedPatientId = mySettings.getString(storePatientIdKey,"");       
		storedPatientName = mySettings.getString(storePatientNameKey,""); 
		storedPhysician = mySettings.getString(storePhysicianKey,"");  	
	}
	
	
}
