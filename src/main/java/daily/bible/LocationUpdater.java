/*
 * Keeps one shared subscription to high-accuracy fused location updates and copies each fix into
 * BibleApplication.lastLocation, also passing every result to a single listener. requestUpdates
 * always cancels any earlier subscription first, then registers a SoftLocationCallback that refers
 * back to this object through a soft reference. stopUpdates unregisters that wrapper and drops the
 * listener, so a caller must request again to resume.
 */
package daily.bible;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

// Для получения положения пользователя
public class LocationUpdater extends LocationCallback
{
	private static LocationUpdater instance;
	
	private FusedLocationProviderClient locationClient;

	private LocationCallback locationCallback;

	private LocationUpdateListener listener;
	
	public static LocationUpdater getInstance()
	{
		// Created on first call; every later caller gets the same object, so a new requestUpdates
		// replaces the previous caller's listener.
		if (instance == null) instance = new LocationUpdater();
		return instance;
	}

	private LocationRequest buildLocationRequest()
	{
		LocationRequest result = LocationRequest.create();
		result.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Intervals are in milliseconds: fixes no closer than 5 s, normally every 20 s, and
		// batched delivery delayed by at most 30 s.
		result.setFastestInterval(5000);
		result.setMaxWaitTime(30000);
		result.setInterval(20000);
		return result;
	}

	@Override
	public void onLocationResult(LocationResult result)
	{
		// The listener is called before the null check, so it can receive a null result.
		if (listener != null) listener.onLocationResult(result);
		if (result == null) return;
		BibleApplication.lastLocation = result.getLastLocation();
	}

	// Удаляем подписку
	public void stopUpdates()
	{
		if (this.locationClient != null)
		{
			try
			{
				this.locationClient.removeLocationUpdates(this.locationCallback);
				// The client is cleared only when removal succeeds; after a SecurityException it
				// stays set, though the listener is still dropped.
				this.locationClient = null;
			}
			catch (SecurityException e) {}
			this.listener = null;
		}
	}

	// Запрос обновлений Location
	@SuppressLint("MissingPermission")
	public void requestUpdates(Context context, LocationUpdateListener listener)
	{
		// Cancelling first keeps a single wrapper registered with the client, so repeated calls do
		// not stack subscriptions.
		stopUpdates();
		this.listener = listener;
		this.locationCallback = new SoftLocationCallback(this);
		this.locationClient = LocationServices.getFusedLocationProviderClient(context);
		// A null looper makes the client deliver callbacks on the calling thread's looper.
		this.locationClient.requestLocationUpdates(buildLocationRequest(), locationCallback, null);
	}
	
	public interface LocationUpdateListener
	{
		void onLocationResult(LocationResult result);
	}
}
