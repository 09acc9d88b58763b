/*
 * Settings screen with three controls: an information switch, a maximum history size stepper and a
 * wheel for choosing a Wi-Fi channel. The starting state comes from the "information", "channel"
 * and "is5g" extras. The switch and the size stepper act immediately on MainActivity (its instance
 * and its static maxHistorySize) and need no result. The channel wheel only records a choice,
 * which the select button returns under "channel" with RESULT_OK; close finishes without a result.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnClickListener {

    TextView closeButton;
    TextView selectButton;
    TextView maxVideoText;
    TextView addButton;
    TextView minusButton;
    LoopView wheelView;
    Switch informationSwitch;
    /**
     * Starts as the channel number from the Intent and, for 5G, is turned into a 1-based position
     * in channelList.
     */
    private int channelIndex;
    /**
     * A channel number, not a list position; stays 1 until the wheel listener reports a selection.
     */
    private int selectedChannel = 1;
    ArrayList<String> channelList;
    private boolean is5g;

    void initViews() {
        closeButton = (TextView) findViewById(R.id.setting_close);
        closeButton.setOnClickListener(this);
        selectButton = (TextView) findViewById(R.id.setting_select);
        selectButton.setOnClickListener(this);
        wheelView = (LoopView) findViewById(R.id.setting_wheelview);
        maxVideoText = (TextView) findViewById(R.id.setting_video_max);
        maxVideoText.setText("" + MainActivity.maxHistorySize);
        addButton = (TextView) findViewById(R.id.setting_add);
        addButton.setOnClickListener(this);
        minusButton = (TextView) findViewById(R.id.setting_minus);
        minusButton.setOnClickListener(this);


        informationSwitch = findViewById(R.id.setting_switch);
        informationSwitch.setChecked(getIntent().getBooleanExtra("information", false));
        informationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d("tttt", "onCheckedChanged: " + b );
                // The switch shows or hides the information on the running MainActivity and persists the choice
                // under "SHOW_INFORMATION". commit writes synchronously.
                MainActivity.instance.setInformationVisible(b);

                SharedPreferences.Editor prefs = PrefsHelper.getPrefs(MainActivity.instance).edit();
                prefs.putBoolean("SHOW_INFORMATION", b);
                prefs.commit();


            }
        });

        channelIndex = getIntent().getIntExtra("channel", 1);

        channelList = new ArrayList<>();


        is5g = getIntent().getBooleanExtra("is5g", false);
        // With 5G, eight 5G entries come before the thirteen 2.4G ones, so the list holds 21 items
        // and 2.4G channel n sits at position 8 + n. Without 5G, channel n is already position n.
        if (is5g) {
            channelList.add(new String("5G CHANNEL 40"));
            channelList.add(new String("5G CHANNEL 44"));
            channelList.add(new String("5G CHANNEL 48"));
            channelList.add(new String("5G CHANNEL 149"));
            channelList.add(new String("5G CHANNEL 153"));
            channelList.add(new String("5G CHANNEL 157"));
            channelList.add(new String("5G CHANNEL 161"));
            channelList.add(new String("5G CHANNEL 165"));

        }

        for (int i = 1; i <= 13; i++) {
            channelList.add(new String("2.4G CHANNEL " + i));
        }


        // Convert the channel number into a 1-based position in the list
        if (is5g) {
            // Matching on the suffix " " + number keeps channel 4 from matching "44". Example:
            // channel 149 matches "5G CHANNEL 149" at index 3, giving position 4. If nothing
            // matches, channelIndex keeps the raw number.
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).endsWith(" " + channelIndex)) {
                    Log.d("tttt", "initView: " +  i);
                    channelIndex = i + 1;
                    break;
                }
            }
        }



        wheelView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {

                String channelName = channelList.get(index);
                // Takes the text after "CHANNEL " (8 characters) and parses it, so "5G CHANNEL
                // 153" yields 153 and "2.4G CHANNEL 6" yields 6.
                String channelNumber = channelName.substring(channelName.indexOf("CHANNEL ") + 8);


                selectedChannel = Integer.parseInt(channelNumber);

            }        });
        wheelView.setItems(channelList);
        wheelView.setTextSize(18);
        wheelView.refreshLayout();
        wheelView.setActivePosition(is5g, channelIndex);
        // setInitPosition takes a zero-based index, so the 1-based position is reduced by one.
        wheelView.setInitPosition(channelIndex - 1);
    }

    @Override
    public void onClick(View view) {

        // Works on a local copy of the static and writes it back after each step.
        int maxSize = MainActivity.maxHistorySize;

        switch (view.getId()) {
            case (R.id.setting_add):

                // Add cycles 100 → 200 → 500 → 1000 → 100; any value outside these four becomes
                // 100.
                switch (maxSize) {
                    case 100:
                        maxVideoText.setText("" + 200);
                        maxSize = 200;
                        break;
                    case 200:
                        maxVideoText.setText("" + 500);
                        maxSize = 500;

                        break;
                    case 500:
                        maxVideoText.setText("" + 1000);
                        maxSize = 1000;

                        break;
                    case 1000:
                    default:
                        maxVideoText.setText("" + 100);
                        maxSize = 100;
                        break;
                }


                MainActivity.maxHistorySize = maxSize;
                break;
            case (R.id.setting_close):
                finish();
                break;
            case (R.id.setting_minus):
                // Minus cycles 1000 → 500 → 200 → 100 → 1000; an unlisted value falls into the
                // shared default with 200 and becomes 100.
                switch (maxSize) {
                    case 100:
                        maxVideoText.setText("" + 1000);
                        maxSize = 1000;
                        break;
                    case 200:
                    default:
                        maxVideoText.setText("" + 100);
                        maxSize = 100;
                        break;
                    case 500:
                        maxVideoText.setText("" + 200);
                        maxSize = 200;

                        break;
                    case 1000:
                        maxVideoText.setText("" + 500);
                        maxSize = 500;
                        break;
                }

                MainActivity.maxHistorySize = maxSize;
                break;
            case (R.id.setting_select):

                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                // Returns the parsed channel number, such as 149, not the wheel position.
                bundle.putInt("channel", selectedChannel);
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }
}
