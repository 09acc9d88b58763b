/*
 * Stands in when there is no scan to show: it ignores bound data and shows a running clock, dashes
 * in the D and GN labels, the freeze status and a 0/0 count. startTimer's Timer thread posts
 * message 100001 every second to handler, whose handleMessage calls updateTime. The label is
 * therefore written on the Looper of the thread that created the viewer, not on the timer thread.
 */
package com.valvatix.valvatix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.ScanData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NullViewer extends BaseViewer
{
	TextView timeLabel;
	TextView gainLabel;
	TextView zoomLabel;

	/**
	 * A no-argument Handler binds to the constructing thread's Looper; every message other than
	 * 100001 is ignored.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 100001)
			{
				updateTime();
			}
		}
	};

	protected static NullViewer instance = null;

	/**
	 * Created lazily; synchronized so that racing first calls share one instance.
	 */
	public static synchronized NullViewer getInstance()
	{
		if (instance == null)
			instance = new NullViewer();
		return instance;
	}

	@Override
	public void attach(Activity activity)
	{
		// super.attach runs first; this viewer then inflates null_viewer and replaces rootView
		// with it.
		super.attach(activity);

		this.rootView = this.activity.getLayoutInflater().inflate(R.layout.null_viewer, null);
		this.timeLabel = (TextView) rootView.findViewById(R.id.null_timelabel);
		this.zoomLabel = (TextView) rootView.findViewById(R.id.null_zoomlabel);
		this.gainLabel = (TextView) rootView.findViewById(R.id.null_gainlabel);
		this.patientView = (LinearLayout) rootView.findViewById(R.id.null_patient_view);
		this.liveLabel = (TextView) rootView.findViewById(R.id.null_live_label);
		this.countLabel = (TextView) rootView.findViewById(R.id.null_count_label);
		this.infoView = (LinearLayout) rootView.findViewById(R.id.null_information);

		// timeLabel must already be looked up here, because the first tick is scheduled with no
		// delay.
		startTimer();

		this.zoomLabel.setText("D: --");
		this.gainLabel.setText("GN: --");

		String status = rootView.getResources().getString(R.string.freeze);

		liveLabel.setText(status);

		countLabel.setText("0/0");
	}

	/**
	 * Bound data is ignored.
	 */
	@Override
	public void bind(ScanData data)
	{
	}

	@Override
	protected void setInfoVisible(boolean visible)
	{
		super.setInfoVisible(visible);

		// Labels are fully opaque while shown and fully transparent otherwise.
		this.applyTextAlpha(visible ? 10 : 0);
	}

	/**
	 * Integer math maps alpha 0 to 10 onto 0 to 255 (5 gives 127). Patient labels follow the alpha
	 * only when autoShow is set and otherwise stay transparent. They are changed only if
	 * patientView contains the id label.
	 */
	protected void applyTextAlpha(int alpha)
	{
		// alpha:0-10
		float a = 255 * (alpha) / 10;

		this.timeLabel.setTextColor(Color.argb((int) a, 255, 255, 255));
		this.gainLabel.setTextColor(Color.argb((int) a, 255, 255, 255));
		this.zoomLabel.setTextColor(Color.argb((int) a, 255, 255, 255));

		if (autoShow)
		{
			TextView id = (TextView) this.patientView.findViewById(R.id.patient_id_label);
			if (id != null)
			{
				id.setTextColor(Color.argb((int) a, 255, 255, 255));
				((TextView) this.patientView.findViewById(R.id.patient_name_label)).setTextColor(Color.argb((int) a, 255, 255, 255));
				((TextView) this.patientView.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb((int) a, 255, 255, 255));
				((TextView) this.patientView.findViewById(R.id.patient_age_label)).setTextColor(Color.argb((int) a, 255, 255, 255));
			}
		}
		else
		{
			TextView id = (TextView) this.patientView.findViewById(R.id.patient_id_label);
			if (id != null)
			{
				id.setTextColor(Color.argb(0, 255, 255, 255));
				((TextView) this.patientView.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(0, 255, 255, 255));
				((TextView) this.patientView.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(0, 255, 255, 255));
				((TextView) this.patientView.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(0, 255, 255, 255));
			}
		}
	}

	private Timer timer;

	public void startTimer()
	{
		// Each call replaces the Timer of the previous attach with one that ticks immediately and
		// then every 1000 ms.
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 100001;
				NullViewer.this.handler.sendMessage(message);
			}
		}, 0, 1000);
	}

	/**
	 * A new formatter is created on each tick, using the default locale and time zone.
	 */
	public void updateTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String str = sdf.format(date);
		timeLabel.setText(str);
	}
}
