/*
 * Hosts a 3D globe map showing weather layers, with overlay controls: a layer tab bar, a time
 * scrubber, a speed control, legends, a location button and a no-radar label. onCreateView builds
 * only an empty container; the first refreshLayers call adds the base view and controls, then
 * waits for the renderer before setting mapReady, choosing a layer and moving to the location.
 * After that, refreshLayers, the layer tabs and the scrubber callbacks all go through the shared
 * MapLayerController, which loadMapType creates lazily. A one-second timer feeds frame status to
 * the scrubber, and globe motion drives radar coverage updates. onDestroyView nulls the views and
 * map objects, and the posted callbacks check those fields before using them.
 */
package app.debug;

import app.cache.AppPrefs;
import app.data.UnitsChangedEvent;
import app.map.CacheCleaner;
import app.map.LocationInfo;
import app.map.MapLayerController;
import app.map.WeatherLayer;
import app.map.scrubber.MapLayerTabs;
import app.map.scrubber.ScrubberControlView;
import app.map.scrubber.ScrubberSpeedView;
import app.map.tiles.radar.render.RadarLayer;
import app.map.weather.WeatherTileLayer;
import app.util.UnitConverter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.GlobeMapFragment;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Mbr;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.Point3d;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import app.util.AppResources;

import java.io.File;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.bravidex.darksky.R;
import net.bravidex.darksky.ui.DarkSkyTextView;

/**
 * Acts as the globe's gesture delegate, the scrubber's listener and the layer tab listener, so map
 * motion, time changes and layer picks all arrive here.
 */
public class WeatherGlobeFragment
		extends GlobeMapFragment
		implements com.mousebird.maply.GlobeController.GestureDelegate, ScrubberControlView.ScrubberListener, MapLayerTabs.LayerSelectionListener
{

	/* Map controls */
	public ScrubberControlView timeScrubber = null;
	/**
	 * Shown only while the scrubber is playing; it is scaled vertically from zero for the show and
	 * hide animations.
	 */
	public ScrubberSpeedView   speedControl = null;
	public MapLayerTabs        layerSelector = null;

	/* Map Stuff */
	public MapLayerController controller;
	/**
	 * Polls the current layer's frame status once per second; it is cancelled and recreated by
	 * startRefreshTimer and cancelled by releaseLayers and onPause.
	 */
	public Timer refreshTimer = null;
	/**
	 * Filled from the default display in onCreateView and passed to the MapLayerController
	 * constructor.
	 */
	public Point screenSize = null;
	/**
	 * Last four viewport corners seen, reused when a layer change needs the radar coverage
	 * recomputed.
	 */
	public Point3d[] visibleCorners = null;
	/**
	 * Set when refreshLayers does a full load; a later call reloads the layers only after more
	 * than ten minutes have passed since then.
	 */
	public long lastUpdateMillis = 0;
	/**
	 * Geographic position to fly to once the renderer is ready; z holds the altitude, and -1.0
	 * when it comes from the activity centre.
	 */
	public Point3d pendingPosition = null;
	/**
	 * Layer to load when a restored or pending state is applied.
	 */
	public WeatherLayer mapType;
	/**
	 * Set by setPendingLayer before the view exists; onCreateView clears it and posts a refresh
	 * with mapType.
	 */
	public boolean restorePending = false;
	/**
	 * Becomes true only inside the post-surface runnable once the renderer is attached; it gates
	 * onResume, onSaveInstanceState and the full-setup branch of refreshLayers.
	 */
	public boolean mapReady = false;
	public boolean landscape = false;


	/**
	 * Root for the per-layer cache folders handed to the cache cleaner.
	 */
	public File cacheDir;
	/**
	 * Time zone the scrubber displays; it is saved and restored with the instance state and
	 * replaced when moveToLocation gets a zone with different rules.
	 */
	public TimeZone displayZone;

	/* map view state */
	public Point2d lastLocation;
	/**
	 * Handle of the star screen marker, kept so the old marker can be removed before a new one is
	 * added.
	 */
	public ComponentObject starMarker;

	/**
	 * Created in refreshLayers, so it is null before the first setup and after onDestroyView.
	 */
	public DarkSkyTextView noRadarLabel;
	/**
	 * Map view from the superclass; added to the container in refreshLayers rather than in
	 * onCreateView.
	 */
	public View baseView;
	public ImageView tempLegend;
	public ImageView precipLegend;

	/**
	 * Called when a layer is selected in the top control bar
	 */
	@Override
	public void onLayerSelected(WeatherLayer layer)
	{
		// Before the first layer load the controller does not exist, so tab taps are ignored.
		if(controller == null) return;

		// Computed before setLayer is called with the new layer, so it compares against the
		// previous layer.
		boolean changed = controller.weatherLayer != layer;
		controller.setLayer(getContext(), layer, true);

		if(changed)
		{
			if(visibleCorners != null)
			{
				// A Handler with no arguments binds to the calling thread's looper; the one-second
				// delay gives the new layer time before coverage is recomputed with force.
				Handler handler = new Handler();
				handler.postDelayed(() -> updateRadarCoverage(visibleCorners, true), 1000);
			}

			// Any layer other than radar hides both the no-radar label and the radar layer, since
			// they relate only to radar.
			if(layer != WeatherLayer.RADAR)
			{
				noRadarLabel.setVisibility(View.GONE);
				if (controller != null) controller.hideRadarLayer();
			}

			// Stops playback so the scrubber does not keep animating frames of the old layer.
			timeScrubber.pause();
			timeScrubber.setDisplayType(displayZone);
			updateLegendVisibility(controller.weatherLayer);
		}
	}

	/**
	 * Load a specific map type from some user selection
	 */
	public final void loadMapType(WeatherLayer layer)
	{
		// Created once with the globe controller, the screen size and orientation; later calls
		// reuse it and only change the layer.
		if (controller == null) controller = new MapLayerController(globeControl, new SphericalMercatorCoordSystem(), screenSize, landscape);

		controller.setLayer(getContext(), layer, false);

		/* Start the cache cleaner once for all cached layers */
		MapLayerController layerController = controller;
		File cacheRoot = cacheDir;
		// The cleaner is attached to the controller, so it starts once per controller, which is
		// recreated after onDestroyView.
		if(layerController.cacheCleaner == null)
		{
			layerController.cacheCleaner = new CacheCleaner("Cache Cleaner", HandlerThread::quit);
			for(WeatherLayer cachedLayer : WeatherLayer.defaultLayers())
			{
				// Each default layer registers its cache folder along with its stale and refresh
				// intervals.
				layerController.cacheCleaner.addFolder(cachedLayer.getCacheDirectory(cacheRoot, false), cachedLayer.getStaleSeconds(), cachedLayer.getRefreshSeconds());
			}
			layerController.cacheCleaner.start();
		}

		// Passes false, so updating the tab bar to match the loaded layer is expected not to call
		// back into onLayerSelected.
		layerSelector.selectLayer(layer, false);
		// The listener is set before bind so callbacks raised during binding already reach this
		// fragment.
		timeScrubber.listener = this;
		timeScrubber.bind(globeControl, controller, displayZone);
		updateLegendVisibility(layer);

		// Restarts the frame-status polling for the new current layer.
		startRefreshTimer();

		if(visibleCorners != null)
		{
			// queue on the layer thread, then update the coverage on the main thread
			globeControl.getLayerThread().addTask(() -> new Handler(Looper.getMainLooper()).post(() -> updateRadarCoverage(visibleCorners, true)));
		}
	}

	/**
	 * Choose the temperature legend for the current unit system
	 */
	public final void updateLegendImage()
	{
		if(tempLegend != null)
		{
			String unit = UnitConverter.getTemperatureUnit(UnitConverter.currentSystem);
			// Only an exact "F" unit string selects the Fahrenheit legend; any other unit gets the
			// Celsius image.
			boolean isFahrenheit = "F".equals(unit);
			int res = isFahrenheit ? R.drawable.temp_map_legend_fahrenheit : R.drawable.temp_map_legend_celsius;
			tempLegend.setImageResource(res);
		}
	}

	/**
	 * Restart the refresh timer
	 */
	public final void startRefreshTimer()
	{
		// Any running timer is cancelled first, so there is never more than one polling timer.
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}

		// Without a globe there is nothing to poll, and the timer stays null.
		if(globeControl == null) return;

		refreshTimer = new Timer();

		TimerTask updateTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The task runs on the Timer's background thread, so the activity is checked and
				// the UI work is moved to the main thread.
				Activity activity = WeatherGlobeFragment.this.getActivity();
				if (activity != null) activity.runOnUiThread(() -> {
					QuadImageTileLayer.FrameStatus status = null;
					// Controller and current layer are read on the main thread, where
					// onDestroyView may already have cleared them.
					if(controller != null && controller.currentLayer != null) status = controller.currentLayer.getFrameStatus();
					if(status != null)
					{
						timeScrubber.setFrameStatus(status);
						onFrameStatusUpdated();
					}
				});
			}
		};

		// First run after one second, then every second at a fixed rate.
		refreshTimer.scheduleAtFixedRate(updateTask, 1000, 1000);
	}

	/**
	 * Called after the scrubber received a new frame status
	 */
	public final void onFrameStatusUpdated()
	{

	}

	/**
	 * Disconnect Maply map objects
	 */
	public final void releaseLayers()
	{
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}

		if(controller != null)
		{
			// Base, overlay and current layers are cleared while the controller object itself is
			// kept for reuse by loadMapType.
			controller.clearBaseLayer();
			controller.clearOverlay();
			controller.clearCurrentLayer();
		}
	}

	/**
	 * Explicitly flush the current map view
	 */
	public void refreshMap()
	{
		// A null layer keeps the current layer, and false means the globe is not flown back to the
		// location unless the location marker moved.
		refreshLayers(null,false);
	}

	/**
	 * Remember a layer and refresh the map once the view has been created
	 */
	public void setPendingLayer(WeatherLayer layer)
	{
		// Only recorded here; onCreateView reads the flag and posts refreshLayers with mapType.
		restorePending = true;
		mapType = layer;
	}

	@Override
	public GlobeMapFragment.MapDisplayType chooseDisplayType()
	{
		// Makes the superclass create a globe view rather than a flat map.
		return GlobeMapFragment.MapDisplayType.Globe;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		/* Try to instantiate superclass view or show informational message */
		boolean success = true;

		/* Container for the map and its overlay controls */
		FrameLayout layout = new FrameLayout(container.getContext());

		/* Query the screen size for map rendering functions */
		screenSize = new Point();
		// Without an activity, screenSize stays 0x0 and cacheDir keeps its earlier value.
		if(getActivity() != null)
		{
			getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
			cacheDir = getActivity().getCacheDir();
		}

		// Orientation is passed to the MapLayerController constructor.
		landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		try
		{
			/*
				Create the superclass view inside the try/catch block in case
				the native map internals fail to initialize.
			 */
			baseView = super.onCreateView(inflater, container, savedInstanceState);
			// Only sets the layout params; the view is added to the container later in
			// refreshLayers.
			baseView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			/* restore map position */
			if(savedInstanceState != null && savedInstanceState.containsKey("globe pos x"))
			{
				// The keys read here are the ones written in onSaveInstanceState; the position is
				// geographic and z is the altitude.
				Point3d position = new Point3d();

				position.setValue(
						savedInstanceState.getDouble("globe pos x"),
						savedInstanceState.getDouble("globe pos y"),
						savedInstanceState.getDouble("globe pos z")
				);

				pendingPosition = position;
				// Layer name saved via name() is turned back into a WeatherLayer by
				// WeatherLayer.parse.
				mapType = WeatherLayer.parse(savedInstanceState.getString("globe type"));
				displayZone = (TimeZone) savedInstanceState.getSerializable("globe timezone");
			}
			if(restorePending)
			{
				restorePending = false;
				// Posted so the refresh runs after the view is attached; refreshLayers then finds
				// the container through getView.
				layout.post(() -> refreshLayers(mapType, false));
			}
		}
		catch (UnsatisfiedLinkError | NullPointerException e)
		{
			// On failure only an error label is shown, and baseView may be null.
			success = false;
		}
		if(!success)
		{
			// Error label fills the container with a 20dp margin on each side and centred text.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			int margin = AppResources.dpToPx(container.getContext(), 20);
			params.setMargins(margin, margin, margin, margin);

			DarkSkyTextView mapErrorLabel = new DarkSkyTextView(getContext());
			mapErrorLabel.setLayoutParams(params);
			mapErrorLabel.setText(R.string.unable_to_load_maps);
			mapErrorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mapErrorLabel.setGravity(Gravity.CENTER);

			layout.addView(mapErrorLabel);
		}

		// On success the container is still empty here; the first refreshLayers call fills it.
		return layout;
	}

	/**
	 * Releases the map objects, controls and views of this fragment
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Cancels the timer and clears layers while controller still holds them, before the
		// references are nulled below.
		releaseLayers();
		mapReady = false;
		// Nulling these makes the null checks in posted callbacks and listeners skip work after
		// the view is gone.
		globeControl = null;
		controller = null;
		visibleCorners = null;
		refreshTimer = null;
		lastLocation = null;
		starMarker = null;

		/* WeatherGlobeFragment controls */
		timeScrubber = null;
		speedControl = null;
		layerSelector = null;

		/* Radar data label */
		noRadarLabel = null;

		/* Base view and legend overlays */
		baseView = null;
		tempLegend = null;
		precipLegend = null;
	}

	/**
	 * Pause the scrubber timer if it is running
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Unregistered here and registered in onResume, so unit events arrive only while the
		// fragment is resumed.
		EventBus.getDefault().unregister(this);
		// The timer is dropped as well as cancelled so onResume starts a fresh one.
		if(refreshTimer != null) refreshTimer.cancel();
		if(timeScrubber != null) timeScrubber.pause();
		refreshTimer = null;
	}

	/**
	 * Synchronize unit choice and refresh map data
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this);
		// Before the renderer is ready the post-surface runnable in refreshLayers does the first
		// load instead.
		if(globeControl != null && mapReady) {
			startRefreshTimer();
			// Calls refreshLayers with no layer, which reloads layers if more than ten minutes
			// have passed since the last full load.
			refreshMap();
		}
	}

	/**
	 * Save the current map position to restore later
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Position is saved only once the map is ready, so a restore never gets a position from a
		// half-built globe.
		if( globeControl != null
		 && globeControl.getPositionGeo() != null
		 && layerSelector != null
		 && mapReady
	   ) {
			// Saves the geographic position and altitude read back in onCreateView as
			// pendingPosition.
			Point3d latLon = globeControl.getPositionGeo();
			outState.putDouble("globe pos x", latLon.getX());
			outState.putDouble("globe pos y", latLon.getY());
			outState.putDouble("globe pos z", latLon.getZ());
			if(controller != null && controller.weatherLayer != null)
				outState.putString("globe type", controller.weatherLayer.name());
			if(displayZone != null)
				outState.putSerializable("globe timezone", displayZone);
		}
	}

	/**
	 * If the units were changed, update the overlay layer
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void onUnitsChanged(UnitsChangedEvent units)
	{
		// Overlays for layers with ordinals 3 to 6 are reloaded for the time the scrubber
		// currently shows; other layers keep their overlay.
		if(controller != null && controller.weatherLayer != null)
		{
			// layers whose overlay depends on the unit system
			switch(controller.weatherLayer.ordinal())
			{
				case 3:
				case 4:
				case 5:
				case 6:
					controller.clearOverlay();
					controller.loadOverlay(getContext(), timeScrubber.getDisplayedTime());
					break;
				default:
					break;
			}
		}
		// Runs for every layer so the temperature legend matches the new unit system even when it
		// is hidden.
		updateLegendImage();
	}

	/**
	 * Configure the globe using Maply Settings classes
	 */
	@Override
	public void preControlCreated()
	{
		// Runs before the globe controller is created, so these settings apply to it.
		globeSettings = new GlobeController.Settings();

		if(getContext() != null)
		{
			// Uses the app background colour as the globe's clear colour when a context is
			// present.
			globeSettings.clearColor = ContextCompat.getColor(getContext(), R.color.background);
		}
	}

	/**
	 * Pause the scrubber when this view is not visible
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Only hiding pauses playback; becoming visible does not restart it.
		if(!isVisibleToUser && timeScrubber != null) timeScrubber.pause();
	}

	/**
	 * Switch images for different map types
	 */
	public final void updateLegendVisibility(WeatherLayer type)
	{
		// A null layer leaves both legends as they are.
		if(type == null)
		{
			return;
		}

		// layer ordinal 1 uses the temperature legend, all others the precipitation legend
		switch(type.ordinal())
		{
			// Each legend is null-checked because this can run before the views exist or after
			// they are released.
			case 1:
				if(tempLegend != null) tempLegend.setVisibility(View.VISIBLE);
				if(precipLegend != null) precipLegend.setVisibility(View.GONE);
				break;
			default:
				if(tempLegend != null) tempLegend.setVisibility(View.GONE);
				if(precipLegend != null) precipLegend.setVisibility(View.VISIBLE);
				break;
		}

	}

	@Override
	public void controlHasStarted() {

	}

	@Override
	public void globeDidStartMoving(GlobeController controller, boolean userMotion) {

	}

	@Override
	public void globeDidStopMoving(GlobeController controller, Point3d[] corners, boolean userMotion) {
		// Passes false so the radar layer applies the bounds without the force flag.
		updateRadarCoverage(corners, false);
	}

	/*
	 * ScrubberControlView.ScrubberListener methods
	 */
	@Override
	public void onTimeChanged(long time, boolean animate)
	{
		// Before the first layer load there is nothing to update.
		if(controller == null) return;

		boolean needsUpdate = true;
		// With no overlay needsUpdate stays true, so a playing scrubber loads one.
		WeatherTileLayer overlay = controller.overlayLayer;

		if(overlay != null)
		{
			switch(overlay.weatherType.ordinal())
			{
				case 0:
				case 1:
				case 2:
					// Overlays of weather types 0 to 2 are never reloaded on time changes.
					needsUpdate = false;
					break;
				default:
					// compare the timestamps to the nearest hour
					long timestamp = overlay.timestamp;
					// Both times are cut to the start of their hour: with time 7265 and timestamp
					// 7300, each becomes 7200, so no reload happens.
					long testTime = time - time % 3600;
					long currentTime = timestamp - timestamp % 3600;
					needsUpdate = currentTime != testTime;
					break;
			}
		}

		if(needsUpdate)
		{
			// Only an animated change reloads the overlay at the new time; otherwise the overlay
			// is removed.
			if (animate)
			{
				controller.clearOverlay();
				controller.loadOverlay(getContext(), time);
			}
			else
			{
				controller.clearOverlay();
			}
		}
	}

	// Handle play state changes
	@Override
	public void onPlayStateChanged(boolean playing)
	{
		if(speedControl != null)
		{
			if(playing)
			{
				// Made visible first and the scale animation posted, so it runs after the view has
				// been laid out at scale zero.
				speedControl.setVisibility(View.VISIBLE);
				speedControl.post(() -> {
					if (speedControl != null)
					{
						speedControl.animate()
								.scaleY(1)
								.setDuration(250)
								.setInterpolator(new OvershootInterpolator())
								.start();
					}
				});
			}
			else
			{
				// Hiding shrinks it to zero height first and only then makes it invisible, in the
				// end action.
				speedControl.animate()
						.scaleY(0)
						.setDuration(250)
						.setInterpolator(new AnticipateInterpolator(1))
						.withEndAction(() -> {
							// The end action runs after the animation, when onDestroyView may have
							// cleared the field.
							if (speedControl != null)
							{
								speedControl.setVisibility(View.INVISIBLE);
							}
						})
						.start();
			}
		}
	}

	/**
	 * Entry point with feedback from setup activities
	 */
	public void refreshLayers(WeatherLayer weatherLayer, boolean goToLocation)
	{
		// Without a globe, possibly because the native view failed, nothing can be set up or
		// moved.
		if(globeControl == null) return;

		long now = System.currentTimeMillis();

		if(!mapReady)
		{
			// A layer passed in before the map is ready is stored with the activity centre as the
			// pending target, for the post-surface runnable to use.
			if (weatherLayer != null)
			{
				LocationInfo activity = (LocationInfo) getActivity();
				if(activity != null)
				{
					Point2d loc = activity.getCenter();
					// Altitude -1.0 marks that no altitude was given; the runnable later checks it
					// with isZoomInRange.
					if(loc != null) pendingPosition = new Point3d(loc.getX(), loc.getY(), -1.0);
				}
				mapType = weatherLayer;
			}

			if (getContext() != null)
			{
				FrameLayout container = ((FrameLayout)getView());
				// Child count zero shows the controls have not been built yet, so repeated calls
				// before mapReady add no duplicate views.
				if(container != null && container.getChildCount() == 0)
				{
					/*
						Add the base map view first, then overlay the controls on top of it.
					 */
					int scrubberHeight = AppResources.dpToPx(getContext(), 53);

					// Base view goes in first so every later child draws above the map.
					container.addView(baseView);

					/* Location button */
					{
						Context context = container.getContext();

						FloatingActionButton myLocationButton = new FloatingActionButton(context);

						int dimenFab = AppResources.dpToPx(context, 56);
						int marginHor = AppResources.dpToPx(context, 10);
						int marginVert = AppResources.dpToPx(context, 12);

						FrameLayout.LayoutParams layoutFab = new FrameLayout.LayoutParams(dimenFab, dimenFab);
						layoutFab.gravity = Gravity.END | Gravity.BOTTOM;
						// Bottom margin includes the scrubber height so the button sits above the
						// time scrubber.
						layoutFab.setMargins(0, 0, marginHor, marginVert + scrubberHeight);

						myLocationButton.setLayoutParams(layoutFab);
						myLocationButton.setContentDescription(getString(R.string.globe_fab_content_desc));
						myLocationButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.background_globe_fab)));
						myLocationButton.setImageResource(R.drawable.vd_my_location);

						myLocationButton.setOnClickListener(v -> {
								LocationInfo activity = (LocationInfo) getActivity();
								// Activity and globe are read at tap time because either may be
								// gone by then.
								if (globeControl == null || activity == null) return;

								final Point2d location = activity.getCenter();
								final Point3d position = globeControl.getPositionGeo();

								if (location == null || position == null) return;

								// far from the location: fly there keeping the current altitude
								if (AppResources.isDistant(location.getX(), location.getY(), position.getX(), position.getY()))
								{
									globeControl.animatePositionGeo(location.getX(), location.getY(), position.getZ(), 0.7f);
								}
								else
								{
									// otherwise toggle between a close and a wider zoom
									final double zoom;
									if (controller.weatherLayer.ordinal() != 2)
									{
										// For layers other than ordinal 2: above 0.33 goes to
										// 0.33, otherwise to defaultZoom, so at 0.5 it goes to
										// 0.33 and at 0.33 it goes to defaultZoom.
										zoom = position.getZ() > 0.33f ? 0.33f : controller.defaultZoom;
									}
									else
									{
										// Ordinal 2 uses its own pair: above 0.05 goes to 0.05,
										// otherwise to 0.2.
										zoom = position.getZ() > 0.05f ? 0.05f : 0.2f;
									}
									// Skips the animation when the target equals the current
									// altitude.
									if (zoom != position.getZ())
									{
										globeControl.animatePositionGeo(position.getX(), position.getY(), zoom, 0.7f);
									}
								}
						});
						container.addView(myLocationButton);
					}

					/* Map attribution */
					{
						Context context = container.getContext();

						DarkSkyTextView attributionLabel = new DarkSkyTextView(context);

						FrameLayout.LayoutParams layoutAttribution = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						layoutAttribution.gravity = (Gravity.TOP | Gravity.END);

						int dimenEndMargin = AppResources.dpToPx(context, 7);
						layoutAttribution.setMargins(0, getResources().getDimensionPixelSize(R.dimen.map_top_labels_height), dimenEndMargin, 0);

						attributionLabel.setLayoutParams(layoutAttribution);

						attributionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
						attributionLabel.setTextColor(ContextCompat.getColor(container.getContext(), R.color.text_globe_attribution));
						attributionLabel.setText(R.string.map_attribution);
						attributionLabel.setFont(2);

						container.addView(attributionLabel);
					}

					/* No radar label and layer selection bar */
					{
						Context context = container.getContext();
						noRadarLabel = new DarkSkyTextView(context);

						FrameLayout.LayoutParams layoutNoRadar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
						int topLabels = getResources().getDimensionPixelSize(R.dimen.map_top_labels_height);
						int topMargin = getResources().getDimensionPixelSize(R.dimen.map_coverage_label_margin_top) + topLabels;
						int legendWidth = getResources().getDimensionPixelSize(R.dimen.precip_map_legend_width);

						// Side margins equal the precipitation legend width to keep the label
						// clear of the legend.
						layoutNoRadar.setMargins(legendWidth, topMargin, legendWidth, 0);

						noRadarLabel.setLayoutParams(layoutNoRadar);
						noRadarLabel.setText(R.string.no_radar_available);
						noRadarLabel.setFont(36);
						noRadarLabel.setGravity(Gravity.CENTER_HORIZONTAL);

						noRadarLabel.setBackgroundResource(R.drawable.no_radar_coverage_background);
						int padding = AppResources.dpToPx(context, 5);

						noRadarLabel.setPadding(padding * 2, padding, padding * 2, padding);
						noRadarLabel.setVisibility(View.GONE);

						container.addView(noRadarLabel);

						// The tabs get this fragment as listener, so a tap goes to
						// onLayerSelected.
						layerSelector = new MapLayerTabs(getContext(), this);
						layerSelector.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.map_top_labels_height), Gravity.TOP));
						container.addView(layerSelector);
					}

					/* Time slider bar */
					{
						timeScrubber = new ScrubberControlView(getContext());
						timeScrubber.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, scrubberHeight, Gravity.BOTTOM));
						container.addView(timeScrubber);
					}

					/* Speed control */
					{
						int width = getResources().getDimensionPixelSize(R.dimen.scrubber_speed_width);
						int height = getResources().getDimensionPixelSize(R.dimen.scrubber_speed_height);
						speedControl = new ScrubberSpeedView(getContext());
						FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM);
						// Placed directly above the scrubber.
						layout.setMargins(0, 0, 0, scrubberHeight);
						speedControl.setLayoutParams(layout);
						speedControl.setOnSpeedChangedListener(newSpeed -> {
							if(timeScrubber != null) timeScrubber.setSpeed(newSpeed);
						});
						// Starts fully collapsed and gone; onPlayStateChanged shows and grows it.
						speedControl.setScaleY(0);
						speedControl.setVisibility(View.GONE);
						// Pivot at the bottom edge, so scaling grows and shrinks it toward the
						// scrubber.
						speedControl.setPivotY(height);
						container.addView(speedControl);
					}

					/* legend */
					{
						tempLegend = new ImageView(getContext());
						int legendWidth = getResources().getDimensionPixelSize(R.dimen.map_legend_width);
						int topLabels = getResources().getDimensionPixelSize(R.dimen.map_top_labels_height);
						int marginTop = getResources().getDimensionPixelSize(R.dimen.map_legend_margin_top);
						// Height is the width times a fixed ratio, rounded: a width of 68 pixels
						// gives round(260.0) = 260.
						FrameLayout.LayoutParams layoutLegend = new FrameLayout.LayoutParams(legendWidth, Math.round((float)legendWidth * 3.8235295f), Gravity.END | Gravity.TOP);

						layoutLegend.setMargins(0, topLabels + marginTop, 0, 0);
						tempLegend.setLayoutParams(layoutLegend);
						tempLegend.setVisibility(View.GONE);

						// Picks the Fahrenheit or Celsius image now so the legend is correct
						// before it is first shown.
						updateLegendImage();

						container.addView(tempLegend);

						precipLegend = new ImageView(getContext());
						int legendWidthPrecip = getResources().getDimensionPixelSize(R.dimen.precip_map_legend_width);
						int topLabelsPrecip = getResources().getDimensionPixelSize(R.dimen.map_top_labels_height);
						int marginTopPrecip = getResources().getDimensionPixelSize(R.dimen.map_legend_margin_top);
						FrameLayout.LayoutParams layoutLegendPrecip = new FrameLayout.LayoutParams(legendWidthPrecip, Math.round((float)legendWidthPrecip * 2.0982144f), Gravity.END | Gravity.TOP);

						layoutLegendPrecip.setMargins(0, topLabelsPrecip + marginTopPrecip, 0, 0);
						precipLegend.setLayoutParams(layoutLegendPrecip);
						precipLegend.setVisibility(View.GONE);
						precipLegend.setImageResource(R.drawable.precip_legend);

						container.addView(precipLegend);
					}
				}
			}

			if(globeControl !=  null) {
				// Runs after the render surface exists; the renderer check means mapReady and the
				// first layer load happen only with a live renderer.
				globeControl.addPostSurfaceRunnable(() -> {
					if(baseControl.rendererIsAttached())
					{
						mapReady = true;
						boolean goto_location;
						LocationInfo activity = (LocationInfo) getActivity();
						final boolean isDeviceLocationEnabled = activity != null && activity.isEnabled();
						WeatherLayer selectedLayer;

						// A saved or pending position wins over the default map preference and
						// makes the globe fly there.
						if (pendingPosition != null)
						{
							visibleCorners = globeControl.getVisibleCorners();
							selectedLayer = mapType;
							goto_location = true;
						}
						else
						{
							goto_location = false;
							// Preference values 1 to 10 each map to a fixed layer; any other value
							// picks radar when the device location is enabled, else precipitation
							// forecast.
							switch (AppPrefs.getDefaultMap())
							{
								case 1:
									selectedLayer = WeatherLayer.PRECIP_FORECAST;
									break;
								case 2:
									selectedLayer = WeatherLayer.RADAR;
									break;
								case 3:
									selectedLayer = WeatherLayer.TEMPERATURE;
									break;
								case 4:
									selectedLayer = WeatherLayer.APPARENT_TEMPERATURE;
									break;
								case 5:
									selectedLayer = WeatherLayer.DEW_POINT;
									break;
								case 6:
									selectedLayer = WeatherLayer.WIND_SPEED;
									break;
								case 7:
									selectedLayer = WeatherLayer.WIND_GUST;
									break;
								case 8:
									selectedLayer = WeatherLayer.MSL_PRESSURE;
									break;
								case 9:
									selectedLayer = WeatherLayer.CLOUD_COVER;
									break;
								case 10:
									selectedLayer = WeatherLayer.OZONE;
									break;
								default:
									selectedLayer = isDeviceLocationEnabled
										? WeatherLayer.RADAR
										: WeatherLayer.PRECIP_FORECAST;
									break;
							}
						}

						loadMapType(selectedLayer);

						double zoom;
						// The pending altitude is kept only if the controller accepts it;
						// otherwise a target zoom for the location state is used.
						if(goto_location && controller.isZoomInRange(pendingPosition.getZ()))
						{
							zoom = pendingPosition.getZ();
						}
						else
						{
							zoom = controller.getTargetZoom(isDeviceLocationEnabled);
						}

						// Passes !goto_location as animate, so a restored position is not animated
						// here when the marker did not move.
						boolean did_move = moveToLocation((pendingPosition != null) ? pendingPosition.toPoint2d() : null, displayZone, zoom, !goto_location);
						if (goto_location && !did_move)
						{
							// When the marker did not move, the globe still has to fly to the
							// restored position, timed by the altitude difference.
							globeControl.animatePositionGeo(pendingPosition.getX(), pendingPosition.getY(), zoom, flightDurationForAltitude(zoom));
						}
					}
				});
			}

			// Marks the start of the ten-minute window checked by later calls.
			lastUpdateMillis = now;
		}
		else
		{
			if((now - lastUpdateMillis) > 600000) // 10 minute threshold between updates
			{
				// With no layer given, the controller's current layer is reloaded.
				if(weatherLayer == null) weatherLayer = controller.weatherLayer;
				if(weatherLayer != null && globeControl != null)
				{
					// Layers are released before loading so the old layers and timer are cleared
					// first.
					releaseLayers();
					loadMapType(weatherLayer);
				}
				lastUpdateMillis = now;
			}
			else
			{
				boolean calledSelect = false;

				if( weatherLayer != null
				 && ( controller == null
					|| weatherLayer != controller.weatherLayer
					)
				) {
					// Passes true, so the tab bar is expected to report the change through
					// onLayerSelected.
					layerSelector.selectLayer(weatherLayer, true);
					calledSelect = true;
				}

				// When no layer switch was started and playback is off, the scrubber jumps to the
				// current time in seconds.
				if(!calledSelect && timeScrubber != null && !timeScrubber.playing)
				{
					timeScrubber.updateTime(now / 1000d, true);
				}
			}

			/*
			 * Always move to location even if current layer didn't change
			 */
			if( globeControl != null
			 && globeControl.getPositionGeo() != null
			) {
				double zoom = globeControl.getPositionGeo().getZ();
				// With no controller any altitude counts as in range; otherwise an out-of-range
				// altitude is replaced by the target zoom.
				boolean in_range = controller == null || controller.isZoomInRange(zoom);
				zoom = in_range ?  zoom : controller.getTargetZoom(false);
				moveToLocation(null, null, zoom, goToLocation);
			}
		}
	}

	/**
	 * Animation duration for moving the globe to the given altitude
	 * @param targetAltitude - target altitude
	 */
	public final double flightDurationForAltitude(double targetAltitude)
	{
		// With no current position the longest duration, 1.4, is used.
		if( globeControl.getPositionGeo() == null ) return 1.4;

		// A change of more than 0.5 takes 1.2: from 0.9 to 0.3 is 0.6, so 1.2; from 0.4 to 0.3
		// gets 1.
		if( Math.abs(globeControl.getPositionGeo().getZ() - targetAltitude) > 0.5 ) return 1.2;

		return 1;
	}

	/**
	 * Update precipitation data in the current view
	 * @param corners - corners of the current view.
	 * @param force   - passed on to the radar layer with the new bounds
	 */
	public final void updateRadarCoverage(Point3d[] corners, boolean force)
	{
		// Stored before the checks so a later switch to radar can reuse the latest corners.
		visibleCorners = corners;
		if(globeControl == null || controller == null || controller.weatherLayer != WeatherLayer.RADAR) return;

		boolean hasCoverage = corners != null;

		Mbr mbr = new Mbr();

		/* Setup bounding box for viewport */
		if(hasCoverage)
		{
			// Exactly four corners are read; any null corner disables coverage, though the others
			// still go into the box.
			for(int i = 0; i < 4; i++)
			{
				Point3d corner = corners[i];
				if (corner == null)
				{
					hasCoverage = false;
				}
				else
				{
					mbr.addPoint(new Point2d(corner.getX(), corner.getY()));
				}
			}

		}

		// check if the view location overlaps with any of the coverage area bounding boxes
		if(hasCoverage)
		{
			hasCoverage = false;
			// Coverage is found when the view box overlaps at least one of the controller's
			// bounding boxes.
			for(Mbr bbox : controller.bounds)
			{
				if(mbr.overlaps(bbox))
				{
					hasCoverage = true;
					break;
				}
			}
		}

		if(hasCoverage)
		{
			if (controller != null)
			{
				// enlarge the view bounds a little
				mbr.expandByFraction(.1);
				if(controller.weatherLayer == WeatherLayer.RADAR)
				{
					if(controller.currentLayer instanceof RadarLayer)
					{
						controller.currentLayer.enable();
						Mbr radarBounds = new Mbr();

						// Corners of the enlarged box are converted to the controller's local
						// coordinate system before the radar bounds are built.
						Point3d min = controller.coordSystem.geographicToLocal(new Point3d(mbr.ll.getX(), mbr.ll.getY(), 0));
						Point3d max = controller.coordSystem.geographicToLocal(new Point3d(mbr.ur.getX(), mbr.ur.getY(), 0));

						// A quarter of the width and height is added on each side: local x from 0
						// to 100 becomes -25 to 125.
						double x = (max.getX() - min.getX()) * 0.25;
						double y = (max.getY() - min.getY()) * 0.25;

						radarBounds.ll = new Point2d(min.getX() - x, min.getY() - y);
						radarBounds.ur = new Point2d(max.getX() + x, max.getY() + y);

						((RadarLayer) controller.currentLayer).setBounds(
								controller.globe, controller.coordSystem,
								radarBounds, force
						);
					}
				}
			}

			// Hidden whenever coverage is found, whatever the current layer type.
			noRadarLabel.setVisibility(View.GONE);
		}
		else
		{
			if(controller != null)
			{
				controller.hideRadarLayer();
				// The label appears only at altitude 0.25 or below, or with no position; further
				// out the radar layer is just hidden.
				boolean isZoomedIn = controller.globe.getPositionGeo() == null || controller.globe.getPositionGeo().getZ() <= 0.25;
				if(isZoomedIn) noRadarLabel.setVisibility(View.VISIBLE);
			}
		}


	}

	/**
	 * Move the globe to the chosen location
	 *
	 * @param location - the location to center, or the current if null
	 * @param timezone - the timezone at the location
	 * @param altitude - the default view altitude
	 * @param animate  - true to animate
	 *
	 * @return Whether the current location moved.
	 */
	public final boolean moveToLocation(Point2d location, TimeZone timezone, double altitude, boolean animate)
	{
		boolean moved = false;
		LocationInfo activity = (LocationInfo) getActivity();

		if(globeControl != null && activity != null)
		{
			// Null arguments fall back to the activity's centre and time zone.
			location = (location == null) ? activity.getCenter() : location;
			timezone  = (timezone == null) ? activity.getTimeZone() : timezone;

			// set the scrubber display timezone
			if (timezone != null && !timezone.hasSameRules(displayZone))
			{
				displayZone = timezone;
				if (timeScrubber != null) timeScrubber.setDisplayType(displayZone);
			}

			// With no location available, any time zone change above still applies but nothing
			// moves.
			if(location == null) return moved;

			// first location, or the location moved far enough: replace the marker
			if(lastLocation == null || AppResources.isDistant(location.getX(), location.getY(), lastLocation.getX(), lastLocation.getY()))
			{
				lastLocation = location;
				moved = true;

				if (starMarker != null)
				{
					// The old marker is removed before a new one is added, so at most one star is
					// on the globe.
					globeControl.removeObject(starMarker, MaplyBaseController.ThreadMode.ThreadAny);
				}

				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.star);

				// If the context is gone or the bitmap fails to decode, no new marker is added but
				// moved stays true.
				if (getContext() != null && icon != null)
				{
					ScreenMarker marker = new ScreenMarker();
					marker.image = icon;
					marker.loc = location;
					int width = AppResources.dpToPx(getContext(), 40);
					int height = AppResources.dpToPx(getContext(), 56);
					marker.size = new Point2d(width, height);
					starMarker = globeControl.addScreenMarker(marker, new MarkerInfo(), MaplyBaseController.ThreadMode.ThreadAny);
				}
			}

			// only animate when asked to or when the location changed
			if(!animate && !moved)
			{
				// Returns false without moving the camera; with animate true the camera flies even
				// when the marker stayed put.
				return false;
			}

			globeControl.animatePositionGeo(location.getX(), location.getY(), altitude, flightDurationForAltitude(altitude));
		}

		return moved;
	}
}
