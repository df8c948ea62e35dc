/*
 * Wraps another LocationCallback behind a SoftReference and passes each availability change and
 * location result on to it. The location client then holds only the wrapper, and once the receiver
 * has been collected, events are dropped without error.
 */
package daily.bible;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.SoftReference;

// Forwards location events to a softly referenced callback
public class SoftLocationCallback extends LocationCallback
{
	private final SoftReference<LocationCallback> delegate;
	
	public SoftLocationCallback(LocationCallback receiver)
	{
		this.delegate = new SoftReference<LocationCallback>(receiver);
	}
	
	@Override
	public void onLocationAvailability(LocationAvailability loc)
	{
		super.onLocationAvailability(loc);
		// The referent is read once into a local so it cannot be cleared between the null check
		// and the call.
		LocationCallback receiver = this.delegate.get();
		if (receiver != null) receiver.onLocationAvailability(loc);
	}

	@Override
	public void onLocationResult(LocationResult result)
	{
		super.onLocationResult(result);
		LocationCallback receiver = this.delegate.get();
		if (receiver != null) receiver.onLocationResult(result);
	}
}
