package com.bridevan.wallpaper.mainlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.bridevan.wallpaper.mainlib.activity.DroidTecLiveWallpaperSettings;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;


/**
 * This class does handle the day to night switch. The Sun is going down at the
 * evening and will go up at the morning with a given time.
 *
 */
public abstract class SunUpDown2 implements AppDataSource
{
    public static final int SUNSET_TIMESET = 0;
    public static final int SUNSET_CONTINUOUS = 1;
    public static final int SUNSET_ALWAYS_SUN = 2;
    public static final int SUNSET_ALWAYS_NIGHT = 3;
    public static final int SUNSET_ALWAYS_RED = 4;
    public static final int SUNSET_ALWAYS_BLUE = 5;
    public static final int SUNSET_ALWAYS_ORANGE = 6;

    
    public static final int SUN_MOTION_NONE = 0;
    public static final int SUN_MOTION_SUNSET = 1;
    public static final int SUN_MOTION_SUNRISE = 2;
    public static final int SUN_MOTION_DAY = 3;
    public static final int SUN_MOTION_NIGHT = 4;

    
    /**
	 * Time interval for an event to repeat: 86400000 millis = 1 day.
	 */
	public static final int ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * The receiver filter and the broadcast intent must use this same action.
	 */
	static final String SUNUP_ACTION = "de.norlerix.livewallpaper.springflowers.SUNUP_ACTION";
	public static boolean mAlarmRunning = false;


	private int mSunActionType;

	/**
	 * Time needed for the sun to go up or down in millis.
	 */
	private int mSunLengthMillis;
	/**
	 * Dummy object for synchronized.
	 */
	private final Object mSunFractionSentinel = new Object();
	/**
	 * The time at which the sunrise should start. Millis since midnight would
	 * be the simplest way to express this.
	 */
	private int mSunriseStartTime = -1;
	/**
	 * The time at which the sunset should start. Millis since midnight would
	 * be the simplest way to express this.
	 */
	private int mSunsetStartTime = -1;
	/**
	 * This is the time stamp when the sun started to shine or going down or
	 * night.
	 */
	private long mSunriseSunsetStartedMillis = -1;
	/**
	 * Which kind of actual suns movement? {@value #SUN_MOTION_NONE},
	 * {@value #SUN_MOTION_SUNSET}, {@value #SUN_MOTION_SUNRISE},
	 * {@value #SUN_MOTION_DAY}, {@value #SUN_MOTION_NIGHT}.
	 */
	private int mSunActualMovement = SUN_MOTION_NONE;

	/**
	 * The Intervals to show the timings 'bright day', 'sunset', 'night',
	 * 'sunrise'. The overall value should be 62500.
	 */
	private final int[] mTimeIntervals = {10000, 2500, 5000, 12500, 7500, 15000, 10000};
	/**
	 * The sum of the Intervals to show the timings 'bright day', 'sunset',
	 * 'night', 'sunrise'. The overall value should be 62500.
	 */
	private final int mTimeIntervalsSum = 62500;
	
	/**
	 * One entry more than mTimeIntervals, because interval i blends alpha i into alpha i+1.
	 * mSunColors() needs the same length.
	 */
	private final int mAlphas[] = {255,255,255,255,255,255,255,255};
	
	/**
	 * Context of the main program.
	 */
	private final Context mContext;
	private Class<?> mTransparentLightAlarmActivityClass = null;

	/**
	 * Alarm manager.
	 */
	private final AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent = null;
	/**
	 * If this flag is set to {@code true} the sunrise will be based on an
	 * alarm event, otherwise handler events will be used.
	 */
	private boolean mSunAlarmClock = true;

	/**
	 * If this flag is set to {@code true} an alarm is set for the next day.
	 */
	public boolean mAlarmClockNext = false;

	private boolean mReceiverRegistered = false;

	/**
	 * 0 means full sun, 1 means night.
	 */
	private float mSunFractionDown;

	/**
	 * Receives the alarm for sunrise/sunset.
	 */
	private final BroadcastReceiver doSunriseAlarm = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			mAlarmRunning = true;
			
	        Intent alarmAlert = new Intent(mContext, mTransparentLightAlarmActivityClass);
	        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
	        // non-Activity context.
	        alarmAlert.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
	        					 Intent.FLAG_ACTIVITY_NO_USER_ACTION );

	        mContext.startActivity(alarmAlert);

			synchronized (mSunFractionSentinel)
			{
				// This reschedules the next sunrise and sunset. Doing so unregisters this receiver
				// and registers it again.
				setRunFixedSunriseSunset(mSunriseStartTime, mSunsetStartTime);
			}

		}
	};

	/**
	 * Calls the sunset or sunrise method intermittently at the sunset/sunrise
	 * time.
	 */
	private final Runnable mDoSunriseSunset = new Runnable()
	{

		@Override
		public void run()
		{
			synchronized (mSunFractionSentinel)
			{
				setRunFixedSunriseSunset(mSunriseStartTime, mSunsetStartTime);
			}
		}
	};
	/**
	 * Handler to manage the sunset sunrise.
	 */
	private final Handler mHandler;

	/**
	 * Add this color to the calculated sun color. If the color is {@code -1}
	 * the color is white.
	 */
	private int mAddColor = -1;

	private int mAddColor2 = -1;
	
	/**
	 * Additional fraction for sun color.
	 */
	private float mSunColorFraction = 1.0f;


    
	
	public SunUpDown2(Handler handler, AlarmManager alarmmanager, Context context,
			Class<?> transparentLightAlarmActivityClass) {
		
		mHandler = handler;
		mAlarmManager = alarmmanager;
		mContext = context;
		mTransparentLightAlarmActivityClass =  transparentLightAlarmActivityClass;

	}

	public SunUpDown2(GL10 gl, Texture worldShade, Handler handler, AlarmManager alarmmanager,
			Context context, Class<?> transparentLightAlarmActivityClass,
			boolean drawShade) {
		
		mHandler = handler;
		mAlarmManager = alarmmanager;
		mContext = context;
		mTransparentLightAlarmActivityClass =  transparentLightAlarmActivityClass;

		
	}

	/**
	 * @param sunsetLenMillis
	 *            For continuous set the time of the sunset and sunrise length.
	 * @param lightAlarmEnabled
	 *            {@code true} to use the alarm manager for the sunrise.
	 * @param sunColorFraction 
	 *            The fraction of the sun color blended with white.
	 */
    public void setSunParams(int sunsetType, int sunsetLenMillis, 
    		int sunriseTime, int sunsetTime,
    		boolean lightAlarmEnabled, float sunColorFraction)
    {
		synchronized (mSunFractionSentinel) {
			
			mSunActionType = sunsetType;
			
			mSunLengthMillis = sunsetLenMillis;
			
			mSunriseStartTime = sunriseTime;
			
			// Stored as the moment the sunset starts: the given time minus its length, wrapped
			// into one day. Example: 00:10 with 30 min gives 23:40 (85200000). Only one day is
			// added or removed.
			mSunsetStartTime = sunsetTime - sunsetLenMillis;
			if (mSunsetStartTime < 0) {
				mSunsetStartTime += ONE_DAY_MILLIS;
			}
			else if (mSunsetStartTime >= ONE_DAY_MILLIS) {
				mSunsetStartTime -= ONE_DAY_MILLIS;
			}

			mSunAlarmClock = lightAlarmEnabled;

			mSunColorFraction = sunColorFraction;

			// Continuous mode starts a sunset from full sun, of the given length.
			if (sunsetType == SUNSET_CONTINUOUS) {
				startSunriseSunset(sunsetLenMillis, true, true);
				removeAlarms();
			}
			else if (sunsetType == SUNSET_TIMESET) {
				setRunFixedSunriseSunset(mSunriseStartTime, mSunsetStartTime);
			}
			else if (sunsetType == SUNSET_ALWAYS_SUN) {
				setFixedSunFractionDown(0.0f);
				removeAlarms();
			}
			else if (sunsetType == SUNSET_ALWAYS_NIGHT) {
				setFixedSunFractionDown(1.0f);
				removeAlarms();
			}
			else if (sunsetType == SUNSET_ALWAYS_RED) {
				setFixedSunFractionDown(AppBasicData.sAppData.SUN_RED_FRACTION());
				removeAlarms();
			}
			else if (sunsetType == SUNSET_ALWAYS_BLUE) {
				setFixedSunFractionDown(AppBasicData.sAppData.SUN_BLUE_FRACTION());
				removeAlarms();
			}
			else if (sunsetType == SUNSET_ALWAYS_ORANGE) {
				setFixedSunFractionDown(0.23f);
				removeAlarms();
			}

		}

	}

	/**
	 * Sets all parameters for sunset and sunrise to a periodic repeat with
	 * Handlers or AlarmManager depending on the boolean variable
	 * {@link #mSunAlarmClock}.
	 * 
	 * @param sunrise
	 *            Time when the sun will start to rise in Millis since midnight.
	 * @param sunset
	 *            Time when the sun will start to set in Millis since midnight.
	 * @return {@code true} if the actual sun state is supposed to be sun, {@code false} if night will be actual.
	 */
	private boolean setRunFixedSunriseSunset(int sunrise, int sunset)
	{
		// The alarm receiver and the Runnable call this already holding the lock. Java monitors
		// are reentrant.
		synchronized (mSunFractionSentinel)
		{
			// This clears both handler posts and the alarm and unregisters the receiver. The
			// registration below therefore never stacks.
			removeAlarms();

			// Forced to timed mode, also when reached from the alarm or the handler.
			mSunActionType = SUNSET_TIMESET;

			// actual time
			long nowTime = System.currentTimeMillis();
			// time to go till sunrise
			int nextSunriseTime = calcMillisTill(sunrise, nowTime);
			// time to go till sunset
			int nextSunsetTime = calcMillisTill(sunset, nowTime);
			
			// the sun shines unless the next sunrise comes before the next sunset
			boolean isSun = nextSunriseTime >= nextSunsetTime;

			// look if there is a sunrise or sunset active:
			int sunPartialTime = calcMillisTill(isSun ? sunrise : sunset,
					nowTime - mSunLengthMillis);
			if (sunPartialTime > 0 && sunPartialTime <= mSunLengthMillis)
			{
				mSunActualMovement = isSun ? SUN_MOTION_SUNRISE : SUN_MOTION_SUNSET;
				// This rebuilds the motion start from the remaining part. In the example: now -
				// (30 - 20) min = 06:00.
				mSunriseSunsetStartedMillis = nowTime
						- (mSunLengthMillis - sunPartialTime);
				calcSunFractionDown();
			}
			else
			{
				setFixedSunFractionDown(isSun);
			}

			// Now set the timers:
			mAlarmClockNext = false;
			// With the alarm clock only the sunrise goes through AlarmManager. The sunset is
			// always a handler post.
			if (mSunAlarmClock)
			{
				IntentFilter intentFilter = new IntentFilter(SUNUP_ACTION);
				mContext.registerReceiver(doSunriseAlarm, intentFilter);
				mReceiverRegistered = true;

				Intent intent = new Intent(SUNUP_ACTION);
				// A fixed request code with the same action gives the same PendingIntent, which
				// cancel() in removeAlarms matches.
				mPendingIntent = PendingIntent.getBroadcast(mContext, 234324243,
						intent, 0);
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, nowTime
						+ nextSunriseTime, mPendingIntent);
				if (!isSun)
				{
					// Set only on the alarm path while it is night.
					mAlarmClockNext = true;
				}
			}
			else
			{
				mHandler.postDelayed(mDoSunriseSunset, nextSunriseTime);
			}
			// Both posts share one Runnable, so a single removeCallbacks drops them.
			mHandler.postDelayed(mDoSunriseSunset, nextSunsetTime);

			return isSun;
		}
	}

	/**
	 * @param timeOfDay
	 *            The time of the day.
	 * @return The Calendar set to the time and date of today.
	 */
	public static Calendar getCalendarWithSetTime(int timeOfDay)
	{
		Calendar alarmCal = Calendar.getInstance();
		return getCalendarWithSetTime(alarmCal, timeOfDay);
	}

	/**
	 * @param alarmCal
	 *            The Calendar to fill
	 * @param timeOfDay
	 *            The time of the day.
	 * @return The Calendar set to the time of today.
	 */
	public static Calendar getCalendarWithSetTime(Calendar alarmCal,
			int timeOfDay)
	{
		// Splits millis since midnight into fields. Example: 23400000 gives 6 h 30 min 0 s 0 ms.
		// The calendar keeps its own date.
		int hours = timeOfDay / (1000 * 60 * 60);
		int minutes = (timeOfDay - hours * 1000 * 60 * 60) / (1000 * 60);
		int seconds = (timeOfDay - hours * 1000 * 60 * 60 - minutes * 60 * 1000) / 1000;
		// remaining millis:
		int millis = timeOfDay - hours * 1000 * 60 * 60 - minutes * 60 * 1000
				- seconds * 1000;
		alarmCal.set(Calendar.HOUR_OF_DAY, hours);
		alarmCal.set(Calendar.MINUTE, minutes);
		alarmCal.set(Calendar.SECOND, seconds);
		alarmCal.set(Calendar.MILLISECOND, millis);

		return alarmCal;
	}

	/**
	 * Calculates the actual millis for the next event. This event must be inside 
	 * time of the actual day or AFTER today (days are added if the time of the
	 * day has already passed).
	 * @param targetTime
	 *            Event Time in Millis since midnight.
	 * @return Millis till the next event will occur.
	 */
	public static int calcMillisTill(int targetTime)
	{
		return calcMillisTill(targetTime, System.currentTimeMillis());
	}
	
	/**
	 * Calculates the actual millis for the next event. This event must be inside 
	 * time of the actual day or AFTER today (days are added if the time of the
	 * day has already passed).
	 * @param targetTime
	 *            Event Time in Millis since midnight.
	 * @param currentTimeMillis
	 *            Time will be calculated against this time. Normally this is: System.currentTimeMillis
	 * @return Millis till the next event will occur.
	 */
	public static int calcMillisTill(int targetTime, long currentTimeMillis)
	{
		Calendar alarmCal = getCalendarWithSetTime(targetTime);
		// is this time actually gone?
		int millisToGo = 0;
		// Days are only added, never subtracted. When currentTimeMillis lies before today, the
		// result can exceed one day.
		do 
		{
			long alarmTimeMillis = alarmCal.getTimeInMillis();
			// The result is narrowed to int, which stays exact while the gap is well under 24
			// days.
			millisToGo = (int)(alarmTimeMillis - currentTimeMillis);
			if (millisToGo < 0)
			{
				alarmCal.add(Calendar.DAY_OF_YEAR, 1);
			}
		} while (millisToGo < 0);

		return millisToGo;
	}

	public void updateSun()
	{
		// Only timed mode is rescheduled. The other modes need no timers.
		if (mSunActionType == SUNSET_TIMESET) 
		{
			setRunFixedSunriseSunset(mSunriseStartTime, mSunsetStartTime);
		}
	}

	public void release()
	{
		removeAlarms();
	}

	private void removeAlarms()
	{
		try 
		{
			mHandler.removeCallbacks(mDoSunriseSunset);
			if (mPendingIntent != null)
			{
				mAlarmManager.cancel(mPendingIntent);
			}
			if (mReceiverRegistered)
			{
				mContext.unregisterReceiver(doSunriseAlarm);
				mReceiverRegistered = false;
			}
			mAlarmClockNext = false;
		}
		catch (IllegalArgumentException e) {}
	}

	/**
	 * Drops only the handler posts. A pending alarm and the receiver stay in place.
	 */
	public void removeNonAlarmUpdateSun()
	{
		mHandler.removeCallbacks(mDoSunriseSunset);
	}

	public void stopSunriseSunset()
	{
		synchronized (mSunFractionSentinel) {
			// Freezes the fraction reached so far and stops the motion.
			mSunFractionDown = calcSunFractionDown();
			mSunActualMovement = SUN_MOTION_NONE;
		}
		
	}

	/**
	 * Sets constantly a fraction for the sun:
	 * @param sunNight
	 *            {@code true} for sun, {@code false} for night.
	 */
	public void setFixedSunFractionDown(boolean sunNight)
	{
		// true gives 0 (sun), false gives 1 (night).
		setFixedSunFractionDown(sunNight ? 0 : 1);
	}

	/**
	 * Sets constantly a fraction for the sun:
	 * @param fractionDown
	 *            Sun or night float 0 to 1. 0 means sun, 1 means night.
	 */
	public void setFixedSunFractionDown(float fractionDown)
	{
		synchronized (mSunFractionSentinel)
		{
			mSunActualMovement = SUN_MOTION_NONE;
			mSunFractionDown = fractionDown;
		}
	}

	/**
	 * Calculated the fraction of the sun going down from timestamp.
	 * @return float: {@code 0} if there is sun and {@code 1} if it is night.
	 */
	private float calcSunFractionDown()
	{
		synchronized (mSunFractionSentinel)
		{

			if (mSunActualMovement != SUN_MOTION_NONE)
			{
                boolean stopSunMotion = false;
				long actTimeMillis = System.currentTimeMillis();
				
				// With mSunLengthMillis at 0, any positive elapsed time gives Infinity, which
				// counts as finished.
				float fractionDone = (float) (actTimeMillis - mSunriseSunsetStartedMillis)
						/ mSunLengthMillis;

				// Is operation finished or would it be a continuous sunset or sunrise?
                if (fractionDone > 1.0f)
                {
                    // Continuous mode reverses direction and restarts from now. The time past 1.0
                    // is dropped.
                    if (mSunActionType == SUNSET_CONTINUOUS)
                    {
                        mSunriseSunsetStartedMillis = actTimeMillis;
                        mSunActualMovement = (mSunActualMovement == SUN_MOTION_SUNRISE ? SUN_MOTION_SUNSET
                                : SUN_MOTION_SUNRISE);
                        fractionDone = 0.0f;
                    }
                    else
                    {
                        // Operation finished. Stop sunrise/sunset operation return now
                        // a value of 0 or 1.
                        stopSunMotion = true;
                        fractionDone = 1.0f;
                    }
                }
                // Every motion except sunset is inverted, so 0 still means sun: a sunrise 20% done
                // gives 0.8. When finished, a sunrise ends at 0 and a sunset at 1.
                if (mSunActualMovement != SUN_MOTION_SUNSET)
                {
                    fractionDone = 1 - fractionDone;
                }
				mSunFractionDown = fractionDone;
				if (stopSunMotion)
				{
					// The motion is cleared only after the final value is stored, so later calls
					// return that stored value.
					mSunActualMovement = SUN_MOTION_NONE;
				}
			}
			
			return mSunFractionDown;

		}
	}

	/**
	 * Starts sunset or sunrise.
	 * @param len
	 * @param sunset
	 *            {@code true} for sunset, {@code false} for sunrise.
	 * @param motionContinuous
	 */
	private void startSunriseSunset(int len, boolean sunset,
			boolean motionContinuous)
	{
		// A sunset starts from 0 (sun), a sunrise from 1 (night).
		startSunriseSunset(len, sunset, sunset ? 0 : 1, motionContinuous);
	}

	/**
	 * Starts sunset or sunrise.
	 * @param len
	 * @param sunset
	 *            {@code true} for sunset, {@code false} for sunrise.
	 * @param sunFractionDown
	 *            The fraction the sub is down: 0 to 1.
	 * @param motionContinuous
	 */
	private void startSunriseSunset(int len, boolean sunset,
			int sunFractionDown, boolean motionContinuous)
	{
		// This takes no lock itself. setSunParams calls it while holding mSunFractionSentinel.
		mSunriseSunsetStartedMillis = System.currentTimeMillis();
		mSunLengthMillis = len;
		mSunActualMovement = sunset ? SUN_MOTION_SUNSET : SUN_MOTION_SUNRISE;
		mSunFractionDown = sunFractionDown;
		if (motionContinuous)
		{
			mSunActionType = SUNSET_CONTINUOUS;
		}
		else
		{
			mSunActionType = SUNSET_TIMESET;
		}
	}

	public int getActSunState2() {
		return SUN_MOTION_NONE;
	}

	public SunState getActSunState() {
		SunState sunState = new SunState();
		
		synchronized (mSunFractionSentinel) {

			long nowTime = System.currentTimeMillis();

			float fractionDown = calcSunFractionDown();

			// ------ if there is a sunrise or sunset ---------
			switch (mSunActualMovement) {
			case SUN_MOTION_NONE:
				// ------ if the sun has set in ---------
				if (fractionDown==1.0f) {
					
					// ------ if night should be constant ---------
					if (mSunActionType == SUNSET_ALWAYS_NIGHT) {
						// Constant night and constant sun report the midpoint 0.5.
						sunState.fractionComplete = 0.5f;
					}
					// ------ Nacht bis morgen gehts ---------
					else
					{
						// Night runs from the end of the sunset to the sunrise start, wrapped over
						// midnight. Example: sunset start 20:00, length 30 min, sunrise 06:00
						// gives 9.5 h.
						int nightStart = mSunsetStartTime + mSunLengthMillis;
						int nightLen = mSunriseStartTime - nightStart;
						if (nightLen < 0) {
							nightLen = ONE_DAY_MILLIS + nightLen;
						}
						int nightMillisToGo = calcMillisTill(mSunriseStartTime, nowTime);
						sunState.fractionComplete = 1.0f - (float)nightMillisToGo / nightLen;
					}
					
					sunState.state = SUN_MOTION_NIGHT;
				}
				// ------ if the sun shines ---------
				else if (fractionDown==0.0f) {
					
					// ------ if sun should be constant ---------
					if (mSunActionType == SUNSET_ALWAYS_SUN) {
						sunState.fractionComplete = 0.5f;
					}
					// ------ if Tag ist bis Abend ---------
					else
					{
						// Day runs from the end of the sunrise to the sunset start, wrapped over
						// midnight in the same way.
						int dayStart = mSunriseStartTime + mSunLengthMillis;
						int dayLen = mSunsetStartTime - dayStart;
						if (dayLen < 0) {
							dayLen = ONE_DAY_MILLIS + dayLen;
						}
						int dayMillisToGo = calcMillisTill(mSunsetStartTime, nowTime);
						sunState.fractionComplete = 1.0f - (float)dayMillisToGo / dayLen;
					}

					sunState.state = SUN_MOTION_DAY;
				}
				// ------ if there is a red sun shines ---------
				else
				{
					sunState.fractionComplete = fractionDown;
					sunState.state = SUN_MOTION_SUNSET;
				}
				break;

			case SUN_MOTION_SUNSET:
				sunState.fractionComplete = fractionDown;
				sunState.state = SUN_MOTION_SUNSET;
				break;

			case SUN_MOTION_SUNRISE:
				// fractionDown falls from 1 to 0 during a sunrise, so progress is its complement.
				sunState.fractionComplete = 1.0f - fractionDown;
				sunState.state = SUN_MOTION_SUNRISE;
				break;

			// mSunActualMovement only ever holds NONE, SUNSET or SUNRISE here, so this path leaves
			// the SunState at -1, -1.
			default:
				break;
			}
		}
		
		return sunState;
	}
        
	public int getActSunColor() {

        synchronized (mSunFractionSentinel) {
        	
            float fraction = calcSunFractionDown();
            // the time one of the interval from time array ti is wanted to be changed to:
            // simply multiply the mTi intervals by this value:
            float timeMultiplier = (float)mSunLengthMillis / mTimeIntervalsSum;
            // sum of all mTi till now:
            int actTimeSum = 0; 
            // if input not found then: make compiler happy:
            int actTimeInterval = mTimeIntervals.length - 1; 
            // The start of the actual interval:
            int intervalStart = 0; 
            for (int i = 0; i < mTimeIntervals.length; i++)
            {
                intervalStart = actTimeSum;
                actTimeSum += mTimeIntervals[i];
                // search the first occurrence from left to right of status.
                // The length is extended to the longer period:
                if (actTimeSum / (float)mTimeIntervalsSum >= fraction)
                {
                    actTimeInterval = i;
                    break;
                }
            }
            // the length of the actual interval: may be extended by multiplier:
            float length = mTimeIntervals[actTimeInterval] * timeMultiplier;
            // actTimeInterval is at most 6, so index +1 stays within eight entries.
            int colorFrom = AppBasicData.sAppData.mSunColors()[actTimeInterval];
            int colorTo = AppBasicData.sAppData.mSunColors()[actTimeInterval + 1];
            int alphaFrom = mAlphas[actTimeInterval];
            int alphaTo = mAlphas[actTimeInterval + 1];
            // The fraction in the actual time interval:
            float actShadeTimeDoneFraction = (fraction * mSunLengthMillis - intervalStart * timeMultiplier) / length;
            // Now calculate the desired day color based on actual time:
            /** The base sun color. */
            int color = ShadeChangeUtil.getShadeChangeColor(actShadeTimeDoneFraction, 
                    colorFrom, colorTo, 
                    alphaFrom, alphaTo);
            // the sun color mixed with some white: 
            color = StaticUtil.getBlendColor(0xffffffff, color, mSunColorFraction);
            // the sun color mixed with some other color: default is white:
            color = StaticUtil.getBlendColor(color, mAddColor);
            // the sun color mixed with some other color: default is white:
            color = StaticUtil.getBlendColor(color, mAddColor2);
            // the sun color mixed with an additional color: From Preferences:
            if (DroidTecLiveWallpaperSettings.sPrefsActive)
            {
            	color = StaticUtil.getBlendColor(color, appData().PREFS_WP_ADD_COLOR());
            }
            
            return color;
        }        
    }

	public float getActSundownFraction() {
        // Returns the last computed value without the lock and without recalculating.
        return mSunFractionDown;
    }

	public void setAddColor(int addColor) {
		mAddColor = addColor;
	}
	
	public void setAddColor2(int addColor2) {
		mAddColor2 = addColor2;
	}

	@Override
	public abstract AppBasicData appData();
	
	public class SunState {

		/**
		 * Holds a SUN_MOTION_* value, or -1 when nothing was set.
		 */
		private int state = -1; 
		private float fractionComplete = -1;
		
		SunState() {
			
		}
		
        SunState(int state, float fractionComplete) {
			this.state = state;
			this.fractionComplete = fractionComplete;
		}
		
        public int getState() {
			return state;
		}
		
        public float getFractionComplete() {
			return fractionComplete;
		}
    
	}

	
	
}
