/*
 * Holds a patient's identity and study details as a Serializable record with getters and setters
 * for most fields. Strings start empty, sex starts at 0, and both dates start at the moment of
 * construction; obstetric, gynecology and lmpDate have no accessors here.
 */
package com.valvatix.valvatix;

import java.io.Serializable;
import java.util.Date;

public class MeasurementRecord implements Serializable
{
    protected boolean obstetric = false;
    protected boolean gynecology = false;
    /**
     * lmpDate and birthDate both start at construction time but are independent fields.
     */
    protected Date lmpDate = new Date();

    protected String name = new String();

    public String getBodyPart() {
        return bodyPart;
    }

    public void setBodyPart(String bodyPart) {
        this.bodyPart = bodyPart;
    }

    protected String patientId = new String();
    protected Date birthDate = new Date();
    protected int sex = 0;
    protected String referringPhysician = "";
    protected String accessionNumber = "";
    protected String modality = "";
    protected String bodyPart = "";


    public Date getBirthDate() {
        return birthDate;
    }

    public String getPatientId() {return patientId; }

    public String getModality() {return  modality; }

    public String getReferringPhysician() {return referringPhysician; }

    public int getSex() {return sex; }

    public String getAccessionNumber() {return accessionNumber; }

    public String getName() { return name; }


    /**
     * Stores the caller's Date object itself, and getBirthDate returns that same object, so
     * changing either one changes the record.
     */
    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }
    /**
     * None of the setters reject null.
     */
    public void setPatientId(String patientId) { this.patientId = patientId; }
    public void setModality(String modality) { this.modality = modality; }
    public void setName(String name) { this.name = name; }
    public void setReferringPhysician(String referringPhysician) { this.referringPhysician = referringPhysician; }
    public void setSex(int sex) { this.sex = sex; }
    public void setAccessionNumber(String accessionNumber) { this.accessionNumber = accessionNumber; }
}
