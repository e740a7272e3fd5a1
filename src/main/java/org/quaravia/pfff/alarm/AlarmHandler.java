/*
 * Schedules a broadcast to AlarmUpdateReceiver that repeats every 24 hours, starting at 18:00:00
 * local time today.
 */
package org.quaravia.pfff.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.quaravia.pfff.receiver.AlarmUpdateReceiver;

public class AlarmHandler {
	public static void setUpdateAlarm(Context ctx) {
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, small enough to fit in int before widening
		// to long.
		long alarmTriggerInMilliseconds = 1000 * 60 * 60 * 24;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 18); // 6:00 PM
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		Intent intent = new Intent(ctx, AlarmUpdateReceiver.class);
		// A matching PendingIntent replaces any alarm set earlier for it, so repeat calls do not
		// stack alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device; if 18:00 has already passed today, the start time is in the
		// past and the first broadcast fires at once.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmTriggerInMilliseconds, pendingIntent);
	}
}
