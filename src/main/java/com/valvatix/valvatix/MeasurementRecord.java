package com.valvatix.valvatix;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field is a Date, a String or a primitive, so the whole record serializes.
 */
public class MeasurementRecord implements Serializable
{
    protected boolean valid = false;
    protected boolean saved = false;
    /**
     * createdAt and date both start at construction time but are independent fields.
     */
    protected Date createdAt = new Date();

    /**
     * String fields start empty rather than null. They become null only if a setter is passed
     * null.
     */
    protected String name = new String();

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    protected String code = new String();
    protected Date date = new Date();
    protected int count = 0;
    protected String unit = "";
    protected String remark = "";
    protected String memo = "";
    protected String note = "";


    public Date getDate() {
        return date;
    }

    public String getCode() {return code; }

    public String getMemo() {return  memo; }

    public String getUnit() {return unit; }

    public int getCount() {return count; }

    public String getRemark() {return remark; }

    public String getName() { return name; }


    public void setDate(Date date) {
        this.date = date;
    }
    public void setCode(String code) { this.code = code; }
    public void setMemo(String memo) { this.memo = memo; }
    public void setName(String name) { this.name = name; }
    public void setUnit(String unit) { this.unit = unit; }
    public void setCount(int count) { this.count = count; }
    public void setRemark(String remark) { this.remark = remark; }
}
