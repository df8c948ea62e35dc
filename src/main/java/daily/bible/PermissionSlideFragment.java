/*
 * One page of an intro slider that leads the user through location, phone state, overlay and
 * autostart permissions, with an intro slide first and a finish slide last. The slide index picks
 * the title, text, icon and background from parallel arrays, and the title id then decides which
 * action the button or icon tap performs. When a later slide becomes visible, it first runs the
 * action that was pending in the application when it was created, then stores its own slide's
 * action as pending there. Permission answers arrive through EasyPermissions under request codes
 * 25 for location and 35 for phone state and are logged to analytics. Granted location starts
 * LocationUpdater with this fragment as listener.
 */
package daily.bible;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionSlideFragment extends Fragment
		implements EasyPermissions.PermissionCallbacks, LocationUpdater.LocationUpdateListener
{
	/**
	 * The four arrays are parallel, six entries each, indexed by slide position, so slideIndex
	 * must stay within 0 to 5; the title id also acts as the slide's identity in every switch
	 * below.
	 */
	private static final int[] titleIds = {
		R.string.permissions_subtitle,
		R.string.location_title,
		R.string.phone_state_title,
		R.string.overlay_title,
		R.string.autostart_title,
		R.string.finish_title
	};
	
	private static final int[] descriptionIds = {
		R.string.permissions_desc,
		R.string.location_desc,
		R.string.phone_state_desc,
		R.string.overlay_desc,
		R.string.autostart_desc,
		R.string.finish_desc
	};
	
	private static final int[] iconIds = {
		R.drawable.ic_list,
		R.drawable.ic_location,
		R.drawable.ic_phone_state,
		R.drawable.ic_overlay,
		R.drawable.ic_start,
		R.drawable.ic_checked
	};

	private static final int[] backgroundIds = {
			R.drawable.gradient_bg,
			R.drawable.gradient_bg,
			R.drawable.gradient_bg,
			R.drawable.gradient_bg,
			R.drawable.gradient_bg,
			R.drawable.gradient_bg
	};
	
	/**
	 * Read from the "slider-position" argument; stays 0 when no arguments were set.
	 */
	private int slideIndex;
	/**
	 * A string resource id naming a slide action, copied from the application in onCreate; 0 means
	 * nothing is pending.
	 */
	private int pendingAction = 0;
	
	private SharedPreferences prefs;
	private Context context;
	
	private final AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
	
	private final AppHelper appHelper = AppHelper.INSTANCE;
	
	private LocationUpdater locationHelper;
	
	private final WeakHandler handler = new WeakHandler(this);
	
	private Runnable pendingCallback;
	
	public static PermissionSlideFragment newInstance(int sliderPosition, int sliderQuantity)
	{
		PermissionSlideFragment fragment = new PermissionSlideFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("slider-position", sliderPosition);
		arguments.putInt("slider-quantity", sliderQuantity);
		fragment.setArguments(arguments);

		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.context = getContext();
		// prefs stays null without a context, which is why every later write checks it first.
		if (this.context != null) this.prefs = this.appHelper.getPreferences(this.context);

		this.pendingAction = ((BibleApplication) this.requireActivity().getApplication())
			.getPendingAction();

		if (this.getArguments() != null)
		{
			this.slideIndex = this.getArguments().getInt("slider-position");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_permission_slide, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		view.setBackground(requireActivity().getDrawable(backgroundIds[this.slideIndex]));
		
		TextView subTitleView = view.findViewById(R.id.subTitle);
		TextView descriptionView = view.findViewById(R.id.description);
		ImageView logoView = view.findViewById(R.id.logoIcon);

		subTitleView.setText(PermissionSlideFragment.titleIds[this.slideIndex]);
		descriptionView.setText(PermissionSlideFragment.descriptionIds[this.slideIndex]);
		logoView.setImageResource(PermissionSlideFragment.iconIds[this.slideIndex]);

		final TextView allowButton = view.findViewById(R.id.allowButton);
		if (allowButton != null)
		{
			// The intro slide shows no button, and the finish slide relabels it so the click
			// handler below can tell it apart by its text.
			if (PermissionSlideFragment.titleIds[this.slideIndex] == R.string.permissions_subtitle)
			{
				allowButton.setVisibility(View.GONE);
			}
			else if (PermissionSlideFragment.titleIds[this.slideIndex] == R.string.finish_title)
			{
				allowButton.setText(getString(R.string.never_permission));
			}
		}

		if (allowButton != null) allowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// On the last slide the button offers to never ask for permissions again
				if (allowButton.getText().toString().contentEquals(context
					.getText(R.string.never_permission)))
				{
					// The dialog cannot be dismissed by tapping outside, so the user must choose;
					// only the positive choice stores the flag and logs the event.
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.popupRationaleStyle);
					builder.setTitle(context.getString(R.string.are_you_sure));
					builder.setMessage(context.getString(R.string.never_permission_body));
					builder.setCancelable(false);
					builder.setPositiveButton(context.getString(R.string.exit_yes), new 
						DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (prefs != null) prefs.edit()
								.putBoolean("neverPermissions", true).apply();
							tracker.logEvent(context, "Intro", "Click",
								"Never permissions");
						}
					});
					// A null listener means "no" just closes the dialog without saving anything.
					builder.setNegativeButton(context.getString(R.string.exit_no), null);
					builder.show();
				}
				else
				{
					performSlideAction(slideIndex);
				}
			}
		});

		// The icon triggers the same action as the button; on the intro and finish slides the
		// switch has no matching case, so nothing happens.
		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				performSlideAction(slideIndex);
			}
		});
	}

	public void performSlideAction(int index)
	{
		handler.removeCallbacks(pendingCallback);
		// Keyed on the title id rather than the position, so reordering the arrays moves actions
		// with their slides.
		switch (PermissionSlideFragment.titleIds[index])
		{
			case R.string.location_title:
				requestLocationPermission();
				break;
			case R.string.phone_state_title:
				requestPhoneStatePermission();
				break;
			case R.string.overlay_title:
				// The grant is logged only when the helper reports true.
				if (appHelper.checkOverlayPermission(this.context, this))
				{
					tracker.logEvent(this.context, "Permission",
						"Overlay", "Granted");
				}
				break;
			case R.string.autostart_title:
				// Intents are tried in order and only the first one that resolves to an activity
				// is launched; the inner break leaves just this loop. If none resolves, neither
				// preference is written.
				for (Intent intent : appHelper.autostartIntents)
				{
					if (context.getPackageManager()
					.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
					{
						startActivity(intent);
						if (prefs != null) prefs.edit()
							.putInt("chinesePermission", 1).apply();
						PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putBoolean("pref_perm_autostart", true)
							.apply();
						break;
					}
				}
				break;
		}
	}

	private void requestLocationPermission()
	{
		// On first use this asks with code 25; once granted, onPermissionsGranted calls back here
		// and the first branch starts location updates.
		if (EasyPermissions.hasPermissions(context,
					android.Manifest.permission.ACCESS_COARSE_LOCATION))
		{
			locationHelper = LocationUpdater.getInstance();
			locationHelper.requestUpdates(context, this);
		}
		else
		{
			EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(this.context, this,
						25, android.Manifest.permission.ACCESS_COARSE_LOCATION));
		}
	}

	private void requestPhoneStatePermission()
	{
		// When the permission is already held nothing is done and nothing is logged.
		if (!EasyPermissions.hasPermissions(context,
					android.Manifest.permission.READ_PHONE_STATE))
		{
			EasyPermissions.requestPermissions(appHelper.buildPermissionRequest(this.context, this,
						35, android.Manifest.permission.READ_PHONE_STATE));
		}
	}

	@Override
	public void setMenuVisibility(boolean isVisibleToUser)
	{
		super.setMenuVisibility(isVisibleToUser);
		// Hidden slides and the intro slide at index 0 neither run nor record an action.
		if (!isVisibleToUser || this.slideIndex <= 0) return;

		// Runs the earlier stored action before recording this slide's own, so each step is tried
		// again once the user moves on to the next slide.
		runPendingAction(this.pendingAction);
		// The finish slide has no case, so whatever action was pending before it stays stored.
		switch (PermissionSlideFragment.titleIds[this.slideIndex])
		{
			case R.string.location_title:
				((BibleApplication) this.requireActivity().getApplication())
					.setPendingAction((R.string.location_title));
				break;
			case R.string.phone_state_title:
				((BibleApplication) this.requireActivity().getApplication())
					.setPendingAction((R.string.phone_state_title));
				break;
			case R.string.overlay_title:
				((BibleApplication) this.requireActivity().getApplication())
					.setPendingAction((R.string.overlay_title));
				break;
			case R.string.autostart_title:
				((BibleApplication) this.requireActivity().getApplication())
					.setPendingAction((R.string.autostart_title));
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied
		// calls on this fragment.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		switch (requestCode)
		{
		// 25 is the code requestLocationPermission uses.
		case 25:
			requestLocationPermission();
			tracker.logEvent(this.context, "Permission",
					"Location", "Granted");
			break;
		case 35:
			tracker.logEvent(this.context, "Permission",
					"State", "Granted");
			break;
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms)
	{
		switch (requestCode)
		{
		case 25:
			tracker.logEvent(this.context, "Permission",
					"Location", "Denied");
			break;
		case 35:
			tracker.logEvent(this.context, "Permission",
					"State", "Denied");
			break;
		}
		// Shown for any denied request, including codes not matched above.
		Toast.makeText(context,
				String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity triggers this check; on API 23 and above, coming back without
		// overlay permission shows the alert, while older versions never do.
		if (Build.VERSION.SDK_INT >= 23
			&& !Settings.canDrawOverlays(this.context.getApplicationContext()))
		{
			Toast.makeText(context,
					String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onLocationResult(LocationResult result)
	{
		// LocationUpdater has already stored this fix before calling its listener, so this write
		// repeats the same value.
		if (result == null) return;
		BibleApplication.lastLocation = result.getLastLocation();
	}

	/**
	 * Same per-slide actions as performSlideAction, but with no overlay logging and no handler
	 * cleanup; 0 or any unknown id does nothing.
	 */
	private void runPendingAction(int stringId)
	{
		switch (stringId)
		{
			case R.string.location_title:
				this.requestLocationPermission();
				break;
			case R.string.phone_state_title:
				this.requestPhoneStatePermission();
				break;
			case R.string.overlay_title:
				this.appHelper.checkOverlayPermission(this.context, this);
				break;
			case R.string.autostart_title:
				for (Intent intent : appHelper.autostartIntents)
				{
					if (this.context.getPackageManager()
							.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
					{
						startActivity(intent);
						if (this.prefs != null) this.prefs.edit()
							.putInt("chinesePermission", 1).apply();
						PreferenceManager.getDefaultSharedPreferences(context)
							.edit().putBoolean("pref_perm_autostart", true)
							.apply();
						break;
					}
				}
				break;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.handler.removeCallbacks(this.pendingCallback);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.handler.removeCallbacks(this.pendingCallback);
		// Both copies are reset so a later slider does not start with an action left pending.
		this.pendingAction = 0;
		((BibleApplication) this.requireActivity().getApplication()).setPendingAction(0);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// stopUpdates also clears the listener, so this fragment gets no results once stopped.
		if (this.locationHelper != null) this.locationHelper.stopUpdates();
	}

	/**
	 * The handler reaches the fragment only through a weak reference and defines no message
	 * handling of its own.
	 */
	private static class WeakHandler extends Handler
	{
		@SuppressWarnings("unused")
		private final WeakReference<PermissionSlideFragment> mFragment;

		public WeakHandler(PermissionSlideFragment fragment)
		{
			this.mFragment = new WeakReference<>(fragment);
		}
	}
}
