/*
 * Lets the user edit a MeasurementRecord handed in under the "Patient" extra and sends it back as
 * the activity result. onCreate binds every view and registers listeners, then loadPatient reads
 * the record and fillFields copies it into the form. Sex changes are written into the record at
 * once by the radio group listener. The sure button copies the text fields and both date pickers
 * back into the record and returns it on the launching Intent with RESULT_OK. Reset swaps in a new
 * MeasurementRecord and refills the form, cancel finishes without setting a result, and report
 * opens ReportActivity and finishes.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class PatientActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    private TextView cancelButton, sureButton, resetButton, reportButton;
    private EditText patientIdEdit, patientNameEdit;
    private DatePicker birthDatePicker, lmpDatePicker;
    private RadioGroup sexGroup;
    /**
     * The record being edited: replaced by reset, changed in place by the sex listener and by the
     * sure button.
     */
    protected MeasurementRecord patient;
    private EditText orderedByEdit, workOrderEdit, modalityEdit, areaEdit;
    private LinearLayout lmpDateLayout;

    // Sets the selection divider distance of every NumberPicker inside the DatePicker via reflection.
    private void setPickerDividerDistance(DatePicker pk) {
        // Assumes the DatePicker's first child is a LinearLayout whose own first child holds only
        // NumberPickers; another layout makes these casts throw ClassCastException.
        LinearLayout ll = (LinearLayout) pk.getChildAt(0);
        LinearLayout innerLayout = (LinearLayout) ll.getChildAt(0);
        for (int j = 0; j < innerLayout.getChildCount(); j++) {
            NumberPicker picker = (NumberPicker) innerLayout.getChildAt(j);

            // The field is found by name among NumberPicker's declared fields; if no field has
            // that name, the picker is left unchanged.
            for (Field pf : NumberPicker.class.getDeclaredFields()) {
                if (pf.getName().equals("mSelectionDividersDistance")) {
                    pf.setAccessible(true);
                    try {
                        pf.set(picker, 40);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The launching Intent must carry a MeasurementRecord under "Patient", because fillFields
     * reads it without a null check.
     */
    protected void loadPatient() {
        Intent intent = getIntent();
        patient = (MeasurementRecord) intent.getSerializableExtra("Patient");
        fillFields();
    }


    protected void fillFields() {
        patientIdEdit.setText(patient.getPatientId());
        patientNameEdit.setText(patient.getName());
        Date date = patient.getBirthDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Any exception from updateDate is swallowed, so the birth picker keeps whatever date it
        // showed before.
        try {
            birthDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {

        }

        RadioButton male = (RadioButton) findViewById(R.id.patient_radiom);
        RadioButton female = (RadioButton) findViewById(R.id.patient_radiow);
        // Sex code 1 checks male and any other value checks female. Because the group listener is
        // already registered, these setChecked calls also write the sex back into the record
        // through onCheckedChanged.
        if (patient.getSex() == 1) {
            male.setChecked(true);
            female.setChecked(false);
        } else {
            male.setChecked(false);
            female.setChecked(true);
        }

        // Gynecology records are forced to female and the male button is disabled so the user
        // cannot switch back.
        if (patient.gynecology) {
            male.setChecked(false);
            female.setChecked(true);
        }
        male.setEnabled(!patient.gynecology);

        // The LMP picker is only shown for obstetric records, but the sure button still reads it and
        // overwrites lmpDate either way.
        if (patient.obstetric) {
            lmpDateLayout.setVisibility(View.VISIBLE);
            calendar.setTime(patient.lmpDate);
            lmpDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            lmpDateLayout.setVisibility(View.GONE);
        }

        orderedByEdit.setText(patient.getReferringPhysician());
        workOrderEdit.setText(patient.getAccessionNumber());
        modalityEdit.setText(patient.getModality());
        areaEdit.setText(patient.getBodyPart());


    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        // Only the female button maps to 0; any other id, including -1 when the group has no
        // selection, maps to 1.
        if (i == R.id.patient_radiow){
            patient.setSex(0);
        }else {
            patient.setSex(1);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.patient_cancel):
                finish();
                break;
            case (R.id.patient_reset):
                patient = new MeasurementRecord();
                fillFields();
                break;
            // Leaves without setResult, so edits not yet confirmed with the sure button are not
            // returned.
            case (R.id.patient_report):
                Intent toReport = new Intent(this, ReportActivity.class);
                startActivity(toReport);
                finish();
                break;


            case (R.id.patient_sure):
                // The launching Intent is reused as the result, so its other extras go back along
                // with the edited record.
                Intent intent = getIntent();
                patient.setName(patientNameEdit.getText().toString());
                patient.setPatientId(patientIdEdit.getText().toString());
                // Calendar.getInstance starts at the current moment and set changes only year,
                // month and day, so the stored dates keep the current time of day. Month is
                // zero-based: a picker reading 2020, 4, 15 gives 15 May 2020.
                Calendar c = Calendar.getInstance();
                int year = birthDatePicker.getYear();
                int month = birthDatePicker.getMonth();
                int day = birthDatePicker.getDayOfMonth();

                c.set(year, month, day);
                patient.setBirthDate(c.getTime());

                year = lmpDatePicker.getYear();
                month = lmpDatePicker.getMonth();
                day = lmpDatePicker.getDayOfMonth();
                c.set(year, month, day);
                // The same Calendar is reused; set overwrites the year, month and day left from
                // the birth date.
                patient.lmpDate = c.getTime();


                patient.setReferringPhysician(orderedByEdit.getText().toString());
                patient.setAccessionNumber(workOrderEdit.getText().toString());
                patient.setModality(modalityEdit.getText().toString());
                patient.setBodyPart(areaEdit.getText().toString());




                intent.putExtra("Patient", patient);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        // All views are bound before loadPatient runs at the end, because fillFields writes into
        // every one of them.
        patientIdEdit = (EditText) findViewById(R.id.patient_id);
        patientNameEdit = (EditText) findViewById(R.id.patient_name);
        birthDatePicker = (DatePicker) findViewById(R.id.patient_datepicker);
        birthDatePicker.setCalendarViewShown(false);

        birthDatePicker.setBackgroundColor(Color.BLACK);
        birthDatePicker.setDrawingCacheBackgroundColor(Color.BLACK);
        setPickerDividerDistance(birthDatePicker);

        cancelButton = (TextView) findViewById(R.id.patient_cancel);
        cancelButton.setOnClickListener(this);
        sureButton = (TextView) findViewById(R.id.patient_sure);
        sureButton.setOnClickListener(this);
        resetButton = (TextView) findViewById(R.id.patient_reset);
        resetButton.setOnClickListener(this);
        reportButton = (TextView) findViewById(R.id.patient_report);
        reportButton.setOnClickListener(this);
        sexGroup = (RadioGroup) findViewById(R.id.patient_radioGroup);

        LinearLayout llSex = (LinearLayout) findViewById(R.id.patient_sex_ly);

        // Registered before loadPatient, so the radio checks made by fillFields already update the
        // record's sex.
        sexGroup.setOnCheckedChangeListener(this);

        lmpDateLayout = (LinearLayout)findViewById(R.id.lmp_date_ly);
        lmpDatePicker = (DatePicker) findViewById(R.id.patient_lmp_date_picker);



        orderedByEdit = findViewById(R.id.patient_ordered_by);
        workOrderEdit = findViewById(R.id.patient_work_order);
        modalityEdit = findViewById(R.id.patient_modality);
        areaEdit = findViewById(R.id.patient_area);




        loadPatient();
    }
}
