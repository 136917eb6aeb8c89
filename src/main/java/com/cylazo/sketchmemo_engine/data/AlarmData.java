/*
 * Holds one alarm attached to a slide: its time as a Calendar, on/off and vibrate flags and two
 * strings for the ring sound, with getters, setters and two formatters that turn the calendar into
 * display text. Both formatters read alarmCalendar directly, so they throw if no calendar is set
 * or after release.
 */
package com.cylazo.sketchmemo_engine.data;

import java.io.Serializable;
import java.util.Calendar;

public class AlarmData implements Serializable{

	private static final long serialVersionUID = 1L;
	private Calendar alarmCalendar;
	private String alarmUri;
	private String alarmRing;
	private boolean alarmOn;
	private boolean vibrateOn;
	private int slideId;

	public AlarmData(int _slideId, Calendar _alarmCalendar, boolean _alarmOn, boolean _vibrateOn, String _alarmUri, String _alarmRing)
	{
		this.slideId = _slideId;
		this.alarmCalendar = _alarmCalendar;
		this.alarmOn = _alarmOn;
		this.vibrateOn = _vibrateOn;
		this.alarmUri = _alarmUri;
		this.alarmRing = _alarmRing;
	}

	/**
	 * Drops the calendar and both strings so they can be collected; the flags and slide id stay,
	 * but the date and time formatters can no longer be called.
	 */
	public void release() {
		alarmCalendar = null;
		alarmUri = null;
		alarmRing = null;
	}

	/**
	 * Pads values below 10 with a leading zero unless the value is an hour; e.g. minute 5 gives
	 * "05", hour 5 gives "5", and 12 gives "12" either way.
	 */
	private static String pad(int c, boolean isHour) {
        if (c >= 10)
        {
           return String.valueOf(c);
        }
        else if(isHour)
        {
        	return "" + String.valueOf(c);
        }
        else
        {
           return "0" + String.valueOf(c);
        }
    }

	public void setSildeId(int _slideId)
	{
		this.slideId = _slideId;
	}

	public int getSlideId()
	{
		return this.slideId;
	}

	public void setAlarmCalendar(Calendar _alarmCalendar)
	{
		this.alarmCalendar = _alarmCalendar;
	}

	public Calendar getAlarmCalendar()
	{
		return this.alarmCalendar;
	}

	public void setAlarmOn(boolean _alarmOn)
	{
		this.alarmOn = _alarmOn;
	}

	public boolean getAlarmOn()
	{
		return this.alarmOn;
	}

	public void setVibrateOn(boolean _vibrateOn)
	{
		this.vibrateOn = _vibrateOn;
	}

	public boolean getVibrateOn()
	{
		return this.vibrateOn;
	}

	public void setAlarmUri(String _alarmUri)
	{
		this.alarmUri = _alarmUri;
	}

	public String getAlarmUri()
	{
		return this.alarmUri;
	}

	public void setAlarmRing(String _alarmRing)
	{
		this.alarmRing = _alarmRing;
	}

	public String getAlarmRing()
	{
		return this.alarmRing;
	}

	public String getAlarmDate()
	{
		// Calendar months are zero-based, hence the +1: month field 0 with day 5 in year Y formats
		// as "Y.01.05".
		return new StringBuilder()
        .append(alarmCalendar.get(Calendar.YEAR)).append(".")
        .append(pad(alarmCalendar.get(Calendar.MONTH) + 1, false)).append(".")
        .append(pad(alarmCalendar.get(Calendar.DATE), false)).toString();
	}

	public String getAlarmTime()
	{
		String am_pm = "";
		if(alarmCalendar.get(Calendar.AM_PM) == Calendar.AM)
			am_pm = "am";
		else
			am_pm = "pm";

		return new StringBuilder()
		.append(pad(alarmCalendar.get(Calendar.HOUR) == 0 ? 12 : alarmCalendar.get(Calendar.HOUR), true)).append(":")
        .append(pad(alarmCalendar.get(Calendar.MINUTE), false)).append(" ")
        .append(am_pm).toString();
	}
}
