/*
 * Shows a 3D globe with a base map, place labels, a low-resolution weather layer (precipitation or
 * temperature) and a high-resolution radar layer that is limited to fixed bounding boxes.
 * onCreateView builds the map frame and reads any saved camera position and mode. startGraphics
 * adds the header and scrubber overlays and, once a render surface exists, runs setupGlobe, which
 * creates the data sources and shaders, picks a mode and height, and calls setupLayers. Globe
 * stop-moving events and mode changes go through showOrHideSpotController, which decides whether
 * the radar sticker is shown. update() is the repeated entry point: its first call starts
 * everything, and later calls either rebuild the layers or move the scrubber to the current time.
 * The layer fields and globeControl are cleared in onDestroyView, and many methods return early
 * once they are null.
 */
package net.bravidex.darksky.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.GlobeMapFragment;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.MarkerInfo;
import com.mousebird.maply.Mbr;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.Point3d;
import com.mousebird.maply.QuadImageOfflineLayer;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.ScreenMarker;
import com.mousebird.maply.Shader;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.text.DecimalFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.bravidex.darksky.R;
import net.bravidex.darksky.data.Settings;
import app.map.CacheCleaner;
import net.bravidex.darksky.map.MapActivityLocator;
import net.bravidex.darksky.map.SpotController;
import net.bravidex.darksky.map.datasources.BaseMapDataSource;
import net.bravidex.darksky.map.datasources.DataSource;
import net.bravidex.darksky.map.datasources.HighResDataSource;
import net.bravidex.darksky.map.datasources.LabelDataSource;
import net.bravidex.darksky.map.datasources.PrecipLowResDataSource;
import net.bravidex.darksky.map.datasources.TempLowResDataSource;
import app.map.tiles.radar.render.PrecipShader;
import net.bravidex.darksky.map.SpotShader;
import net.bravidex.darksky.map.shaders.TempShader;
import net.bravidex.darksky.map.views.ScrubberViewGroup;
import net.bravidex.darksky.map.views.SelectViewGroup;
import net.bravidex.darksky.ui.DarkSkyTextView;
import net.bravidex.darksky.util.DLog;
import net.bravidex.darksky.util.DarkSkyUtil;
import net.bravidex.darksky.Units;

public class MapActivityFragment extends GlobeMapFragment implements ScrubberViewGroup.ScrubberFeedback,
        GlobeController.GestureDelegate, SelectViewGroup.SelectFeedback, CacheCleaner.CleanupCallback {
    /**
     * Ten minutes in milliseconds. update() rebuilds every layer once more than this much time has
     * passed since lastUpdateTime.
     */
    static final long updateInterval = 600000L; // Reset every 10 minutes
    private static final float LOCAL_RADAR_ZOOM_LEVEL = 0.05f; // this is what happens when the user locates us.
    private static final float REGIONAL_RADAR_ZOOM_LEVEL = 0.2f;
    /**
     * Camera heights are compared with getPositionGeo().getZ(). In radar mode this is the upper
     * zoom limit passed to setZoomLimits. It is also the cut-off used when switching modes:
     * switching to radar above this height pulls the camera in to REGIONAL_RADAR_ZOOM_LEVEL, and
     * switching to a forecast mode at or below it pushes the camera out to
     * DEFAULT_FORECAST_ZOOM_LEVEL.
     */
    private static final float MAX_RADAR_ZOOM_LEVEL = 0.25f;
    private static final float DEFAULT_FORECAST_ZOOM_LEVEL = 1f;
    private static final float REGIONAL_FORECAST_ZOOM_LEVEL = 0.33f;
    /**
     * MIN and MAX are the lower and upper height limits given to setZoomLimits in forecast and
     * temperature modes. Radar mode replaces the upper limit with MAX_RADAR_ZOOM_LEVEL.
     */
    private static final float MIN_ZOOM_THRESHOLD = 0.01f;
    private static final float MAX_ZOOM_THRESHOLD = 1.5f;
    private static final boolean SHOW_FRAME_STATUS_LOGS = false;
    private static final float ANIMATE_ZOOM_DURATION = 0.7f;
    /**
     * Fraction of the sticker's local width and height added to each side in
     * showOrHideSpotController. For example, an extent 4 wide gains 1 on the left and 1 on the
     * right, so it becomes 6 wide.
     */
    private static final float SPATIAL_BUFFER = 0.25f;
    /**
     * Handle of the star marker on the globe. It is kept so the old marker can be removed before a
     * new one is added, which leaves one star at a time.
     */
    private ComponentObject currentPlaceMarker;
    private DarkSkyTextView noRadarCoverageView;
    /**
     * Set by setupAllViewsWhenCreated when an update is requested before the view exists.
     * onCreateView consumes the flag once and calls update().
     */
    private boolean setupAllViews;
    /**
     * Refreshed from the host activity in drawLocationPlaceMarker and passed to the scrubber when
     * its display type changes.
     */
    private TimeZone timeZone;
    QuadImageTileLayer baseLayer = null;
    /**
     * Mode-dependent weather layer that setupLowResLayer replaces. It stays null until setupGlobe
     * has run, and selectionDidChange uses that as its guard.
     */
    QuadImageTileLayer globalLayer = null;
    LabelDataSource labelLayer = null;
    PrecipShader precipShader = null;
    TempShader tempShader = null;
    SpotShader spotShader = null;
    TempLowResDataSource tempLowResDataSource;
    PrecipLowResDataSource lowResDataSource;
    HighResDataSource highResDataSource;
    /**
     * Location at which the star was last drawn. drawLocationPlaceMarker does nothing unless the
     * new location differs significantly from this one.
     */
    Point2d lastLocation;
    /**
     * isActive becomes true in setupGlobe, and hasAddedViews becomes true once startGraphics has
     * added its overlay views. onDestroyView clears both, so the next view lifetime rebuilds the
     * overlays and the globe.
     */
    boolean isActive = false;
    boolean hasAddedViews = false;
    ScrubberViewGroup scrubberViewGroup = null;
    RelativeLayout layout = null;
    /**
     * Radar coverage rectangles filled in setupGlobe. The high-res source is limited to them, and
     * the sticker is only shown when the visible area overlaps one of them.
     */
    Mbr[] bounds = null;
    SelectViewGroup selectViewGroup = null;
    float density;
    public TempUnit tempUnits = TempUnit.Fahrenheit;
    ImageView legendView = null;
    FrameLayout midLayout = null;
    /**
     * Scrubber height in pixels. The location button and the attribution text add it to their
     * bottom margins so they sit above the scrubber.
     */
    int scrubberHeight;
    /**
     * High-res radar layer. It starts disabled and is switched through the SpotController.
     */
    QuadImageOfflineLayer offlineLayer = null;
    /**
     * Ticks once a second off the main thread to copy frame loading status into the scrubber. It
     * is cancelled in onPause, onDestroyView and clearLayers.
     */
    Timer frameTimer = null;
    // How many radar boxes we have to work with
    static int NumBoundingBox = 5;
    SphericalMercatorCoordSystem coordSys = null;
    /**
     * Camera position restored from saved state. When it is non-null, setupGlobe restores this
     * position and startupMode instead of choosing a default map.
     */
    Point3d startupPos = null;
    SelectViewGroup.SelectViewMode startupMode = SelectViewGroup.SelectViewMode.PrecipForecastMode;
    CacheCleaner cacheCleaner = null;
    ComponentObject stickerObj = null;
    SpotController spotControl = null;
    /**
     * Last visible corners received. They are replayed into showOrHideSpotController after mode
     * changes and layer rebuilds.
     */
    Point3d[] lastCorners = null;
    /**
     * Time in milliseconds of the last start or full rebuild, checked against updateInterval.
     */
    long lastUpdateTime = 0;
    enum TempUnit {Celsius, Fahrenheit}

    @Override
    protected MapDisplayType chooseDisplayType() {
        return MapDisplayType.Globe;
    }

    @Override
    protected void preControlCreated() {
        // settings
        globeSettings = new GlobeController.Settings();
        // Color drawn behind the globe wherever no tiles cover the view.
        globeSettings.clearColor = Color.parseColor("#F6F6F6");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer layout is created before the try block so that it can be returned, holding an
        // error message, if the map library fails to load.
        layout = new RelativeLayout(getContext());
        density = getResources().getDisplayMetrics().density;

        try {
            // Can throw UnsatisfiedLinkError when the native map library is unavailable; the catch
            // block below handles that case.
            View globeView = super.onCreateView(inflater, container, savedInstanceState);

            // Must be set before getCurrentLocationFab and getAttributionTextView run below,
            // because both read it for their bottom margins.
            scrubberHeight = DarkSkyUtil.dpToPx(getContext(), 53);

            // add temperature legend
            legendView = new ImageView(getContext());

            // A temperature unit of "F" picks the Fahrenheit legend image; any other value picks
            // Celsius.
            TempUnit legendUnit = Units.tempUnits().equals("F") ? TempUnit.Fahrenheit : TempUnit.Celsius;
            final Bitmap legendBitmap = BitmapFactory.decodeResource(getResources(),
                    legendUnit == TempUnit.Celsius ? R.drawable.temp_colors_celsius : R.drawable.temp_colors_fahrenheit);
            legendView.setImageBitmap(legendBitmap);
            legendView.setAdjustViewBounds(true);
            // With adjustViewBounds set, the legend keeps its aspect ratio and shows at no more
            // than half the bitmap's pixel size in each direction.
            legendView.setMaxWidth(legendBitmap.getWidth() / 2);
            legendView.setMaxHeight(legendBitmap.getHeight() / 2);
            // Stays hidden until setupLowResLayer enters temperature mode.
            legendView.setVisibility(View.GONE);

            FrameLayout.LayoutParams globeFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            FrameLayout.LayoutParams legendParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            legendParams.gravity = Gravity.END | Gravity.TOP;
            legendParams.topMargin = getResources().getDimensionPixelSize(R.dimen.map_top_labels_height);

            midLayout = new FrameLayout(getContext());
            // The child indices set the drawing order: globe at the bottom, then legend, location
            // button, and attribution text on top.
            midLayout.addView(globeView, 0, globeFrameParams);
            midLayout.addView(legendView, 1, legendParams);
            midLayout.addView(getCurrentLocationFab(), 2);
            midLayout.addView(getAttributionTextView(), 3);

            // These keys are written by onSaveInstanceState, which always stores x, y and z
            // together, so checking for x is enough.
            if (savedInstanceState != null && savedInstanceState.containsKey("globe pos x")) {
                Point3d pos = new Point3d();
                pos.setValue(savedInstanceState.getDouble("globe pos x"),
                        savedInstanceState.getDouble("globe pos y"),
                        savedInstanceState.getDouble("globe pos z"));
                startupPos = pos;
                String savedMode = savedInstanceState.getString("globe type");

                // Matches the saved mode name. A missing or unrecognised name falls back to
                // precipitation forecast.
                if (SelectViewGroup.SelectViewMode.TempMode.name().equals(savedMode)) {
                    startupMode = SelectViewGroup.SelectViewMode.TempMode;
                } else if (SelectViewGroup.SelectViewMode.RadarMode.name().equals(savedMode)) {
                    startupMode = SelectViewGroup.SelectViewMode.RadarMode;
                } else {
                    startupMode = SelectViewGroup.SelectViewMode.PrecipForecastMode;
                }
            }

            // The flag is cleared before the call so the deferred update runs only once per
            // request.
            if (setupAllViews) {
                setupAllViews = false;
                update();
            }
        }
        catch (UnsatisfiedLinkError e) {
            // Logs the failure and shows a centred message in the layout in place of the map.
            // startGraphics is never reached through this path.
            Crashlytics.logException(e);
            RelativeLayout.LayoutParams textViewLPs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textViewLPs.addRule(RelativeLayout.CENTER_IN_PARENT);
            int margins = DarkSkyUtil.dpToPx(getContext(), 20);
            textViewLPs.setMargins(margins, margins, margins, margins);
            DarkSkyTextView unableToLoadTextView = new DarkSkyTextView(getContext());
            unableToLoadTextView.setLayoutParams(textViewLPs);
            unableToLoadTextView.setText(R.string.unable_to_load_maps);
            unableToLoadTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            unableToLoadTextView.setTextColor(Color.BLACK);
            unableToLoadTextView.setFont(3);
            unableToLoadTextView.setGravity(Gravity.CENTER);
            layout.addView(unableToLoadTextView);
        }

        return layout;
    }

    @Override
    protected void controlHasStarted() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves state only after setupGlobe has run (isActive) and the camera has a position, so a
        // restore always gets all three coordinates.
        if (globeControl != null &&
                globeControl.getPositionGeo() != null &&
                selectViewGroup != null &&
                isActive) {
            Point3d pos = globeControl.getPositionGeo();
            outState.putDouble("globe pos x", pos.getX());
            outState.putDouble("globe pos y", pos.getY());
            outState.putDouble("globe pos z", pos.getZ());
            // The mode is written only when set; otherwise onCreateView restores precipitation
            // forecast mode.
            if (selectViewGroup.getMode() != null)
                outState.putString("globe type", selectViewGroup.getMode().name());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the status ticks while paused. onResume restarts them through startFrameTimer.
        if (frameTimer != null) {
            frameTimer.cancel();
        }
        frameTimer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before setupGlobe has run there are no layers to watch. Afterwards, update() either
        // refreshes the scrubber time or rebuilds stale layers.
        if (globeControl != null && isActive) {
            startFrameTimer();
            update();
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d("MapActivityFragment", "onDestroyView");

        super.onDestroyView();

        DLog.d("MapActivityFragment", "onDestroyView after super");

        // References are dropped after super tears down the view, so later callbacks see a null
        // globeControl and return early. The flags reset below make the next startGraphics rebuild
        // everything.
        baseLayer = null;
        labelLayer = null;
        globeControl = null;
        globalLayer = null;
        precipShader = null;
        tempShader = null;
        spotShader = null;
        lastCorners = null;

        DLog.d("MapActivityFragment", "onDestroyView after globecontrol");

        if (frameTimer != null) {
            frameTimer.cancel();
        }

        DLog.d("MapActivityFragment", "onDestroyView after frametimer");


        frameTimer = null;
        isActive = false;
        hasAddedViews = false;
        lastLocation = null;
        currentPlaceMarker = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void selectionDidChange(SelectViewGroup.SelectViewMode oldMode, SelectViewGroup.SelectViewMode newMode) {
        // globalLayer is null until setupGlobe completes, so mode changes before then are ignored.
        if (globalLayer == null) {
            return;
        }

        // Only changes into or out of temperature mode rebuild the base, label and low-res layers.
        // Radar and precipitation forecast share the same base map, white label text, data source
        // and shader. The spot controller is re-checked on any mode change, and also below when
        // the camera height is changed.
        boolean updateSpotController = oldMode != newMode;

        // switch layers as necessary
        if (oldMode != newMode && (oldMode == SelectViewGroup.SelectViewMode.TempMode || newMode == SelectViewGroup.SelectViewMode.TempMode)) {
            // Removed and nulled so that setupBaseLayer, which only builds when the field is null,
            // creates one for the new mode.
            if (baseLayer != null) {
                globeControl.removeLayer(baseLayer);
                baseLayer = null;
            }

            // Stopped so that setupLabelLayer restarts it with the new text colour; labels are
            // white except in temperature mode.
            if (labelLayer != null) {
                labelLayer.stopLayer();
            }


            setupBaseLayer();
            setupLabelLayer();
            setupLowResLayer();
        }

        // zoom check
        if (globeControl.getPositionGeo() != null) {
            // For example: switching to radar at height 1.0 (above 0.25) animates to 0.2;
            // switching to a forecast mode at 0.2 (0.25 or less) animates to 1.0; switching to
            // radar at 0.1 keeps the height.
            double currentZoom = globeControl.getPositionGeo().getZ();
            double finalZoom = currentZoom;

            if (newMode == SelectViewGroup.SelectViewMode.RadarMode) {
                // nothing to do except pull us to a reasonable zoom if we're too far out
                if (currentZoom > MAX_RADAR_ZOOM_LEVEL) {
                    finalZoom = REGIONAL_RADAR_ZOOM_LEVEL;
                }
            } else {
                // temp or fcst
                if (currentZoom <= MAX_RADAR_ZOOM_LEVEL) {
                    finalZoom = DEFAULT_FORECAST_ZOOM_LEVEL;
                }
            }

            if (currentZoom != finalZoom) {
                globeControl.animatePositionGeo(globeControl.getPositionGeo().getX(), globeControl.getPositionGeo().getY(),
                        finalZoom, ANIMATE_ZOOM_DURATION);
                updateSpotController = true;
            }
        }


        if (updateSpotController) {
            // we wait a second since we just said to animate to maybe a new location
            if (lastCorners != null) {
                // The Handler uses the calling thread's looper. The runnable reads lastCorners
                // when it fires, one second later, after the 0.7 s zoom animation has normally
                // finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showOrHideSpotController(lastCorners, true);
                    }
                }, 1000);
            }
            // Any mode or height change stops scrubber playback.
            scrubberViewGroup.stopPlaying();
        }
    }

    // Show the heap stats
    void dumpMemory() {
        // Heap stats
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024 * 1024));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        DLog.d("maply", "heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        DLog.d("maply", "memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }

    /**
     * Overlay views are added once per view lifetime. Globe setup is deferred until the
     * controller's surface exists, and runs only if the renderer is attached by then.
     */
    public void startGraphics() {
        if (!isActive && !hasAddedViews) {
            selectViewGroup = new SelectViewGroup(getContext(), this);

            // The bottom of the display has the data scrubbing widget
            scrubberViewGroup = new ScrubberViewGroup(getContext());

            noRadarCoverageView = new DarkSkyTextView(getContext());
            noRadarCoverageView.setText(R.string.no_radar_available);
            noRadarCoverageView.setFont(36);
            noRadarCoverageView.setTextColor(Color.BLACK);
            noRadarCoverageView.setGravity(Gravity.CENTER_HORIZONTAL);
            noRadarCoverageView.setBackgroundResource(R.drawable.no_radar_coverage_background);
            int pad = DarkSkyUtil.dpToPx(getContext(), 5);
            noRadarCoverageView.setPadding(2 * pad, pad, 2 * pad, pad);
            noRadarCoverageView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.map_top_labels_height));
            RelativeLayout.LayoutParams globeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams scrubParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scrubberHeight);
            RelativeLayout.LayoutParams noRadarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Added first, so the header, the no-coverage message and the scrubber, which are
            // added afterwards, draw on top of the map.
            layout.addView(midLayout, globeParams);

            // add header
            selectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(selectViewGroup, selectParams);

            noRadarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            noRadarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The top margin places the no-coverage message just below the header.
            noRadarParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.map_top_labels_height_plus_margin), 0, 0);
            layout.addView(noRadarCoverageView, noRadarParams);

            scrubParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(scrubberViewGroup, scrubParams);

            hasAddedViews = true;
        }

        if (globeControl != null) {
            // Runs after the rendering surface is created; setupGlobe needs it for textures and
            // shaders.
            globeControl.addPostSurfaceRunnable(new Runnable() {
                @Override
                public void run() {
                    if (baseControl.rendererIsAttached())
                        setupGlobe();
                }
            });
        }
    }

    /**
     * The button's bottom margin adds scrubberHeight so it clears the scrubber. It assumes the
     * host activity implements MapActivityLocator, since the click handler casts to it.
     */
    private FloatingActionButton getCurrentLocationFab() {
        FloatingActionButton currentLocationFab = new FloatingActionButton(getContext());
        int size = DarkSkyUtil.dpToPx(getContext(), 56);
        int margin = DarkSkyUtil.dpToPx(getContext(), 10);
        int bottomMargin = DarkSkyUtil.dpToPx(getContext(), 12);
        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(size, size);
        fabParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        fabParams.setMargins(0, 0, margin, scrubberHeight + bottomMargin);
        currentLocationFab.setLayoutParams(fabParams);

        int backgroundColor = ContextCompat.getColor(getContext(), R.color.ds_background_gray);
        currentLocationFab.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        currentLocationFab.setImageResource(R.drawable.ic_my_location_black_24dp);
        currentLocationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapActivityLocator mapActivity = (MapActivityLocator) getActivity();
                if (globeControl == null || mapActivity == null) {
                    return;
                }

                Point2d userLoc = mapActivity.getDisplayLocation();
                Point3d cameraPosition = globeControl.getPositionGeo();
                if (userLoc == null || cameraPosition == null) {
                    return;
                }

                // If the camera is significantly away from the user, the first press pans there at
                // the current height. Once centred, presses toggle between two heights. In radar
                // mode 0.2 goes to 0.05, and 0.05 goes to 0.2. In other modes 1.0 goes to 0.33,
                // and 0.33 goes to 1.0.
                boolean recenter = DarkSkyUtil.significantLocationChange(userLoc.getX(), userLoc.getY(), cameraPosition.getX(), cameraPosition.getY());
                if (recenter) {
                    globeControl.animatePositionGeo(
                            userLoc.getX(), userLoc.getY(), cameraPosition.getZ(), ANIMATE_ZOOM_DURATION);
                } else {
                    // Not jumping to a new location, just animating in or out
                    double zoomLevel;
                    switch (selectViewGroup.getMode()) {
                        case RadarMode:
                            if (cameraPosition.getZ() > LOCAL_RADAR_ZOOM_LEVEL) {
                                zoomLevel = LOCAL_RADAR_ZOOM_LEVEL;
                            } else {
                                zoomLevel = REGIONAL_RADAR_ZOOM_LEVEL;
                            }
                            break;
                        default:
                            if (cameraPosition.getZ() > REGIONAL_FORECAST_ZOOM_LEVEL) {
                                zoomLevel = REGIONAL_FORECAST_ZOOM_LEVEL;
                            } else {
                                zoomLevel = DEFAULT_FORECAST_ZOOM_LEVEL;
                            }
                            break;
                    }

                    // No animation is started when the camera is already at the chosen height.
                    if (zoomLevel != cameraPosition.getZ()) {
                        globeControl.animatePositionGeo(
                                cameraPosition.getX(), cameraPosition.getY(), zoomLevel, ANIMATE_ZOOM_DURATION);
                    }
                }
            }
        });

        return currentLocationFab;
    }

    private DarkSkyTextView getAttributionTextView() {
        DarkSkyTextView textView = new DarkSkyTextView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        int bottomMargin = DarkSkyUtil.dpToPx(getContext(), 5);
        int sideMargin = DarkSkyUtil.dpToPx(getContext(), 7);
        layoutParams.setMargins(sideMargin, 0, 0, scrubberHeight + bottomMargin);

        textView.setLayoutParams(layoutParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        // Black with alpha 0x55, so the attribution text is faint over the map.
        textView.setTextColor(0x55000000);
        textView.setText(R.string.map_attribution);
        textView.setFont(2);

        return textView;
    }

    // Set the base layer of the globe
    void setupBaseLayer() {
        // Built only when absent. It reads the current selector mode, so the mode must be set
        // before this is called, as setupGlobe does.
        if (baseLayer == null) {
            final BaseMapDataSource dataSource = new BaseMapDataSource(getActivity().getCacheDir(), globeControl, selectViewGroup.getMode());
            baseLayer = new QuadImageTileLayer(globeControl, coordSys, dataSource.remoteTileSource);
            baseLayer.setSimultaneousFetches(8);
            baseLayer.setCoverPoles(dataSource.coverPoles);
            baseLayer.setHandleEdges(dataSource.handleEdges);
            baseLayer.setImageFormat(dataSource.imageFormat);
            baseLayer.setDrawPriority(dataSource.drawPriority);
            globeControl.addLayer(baseLayer);
        }
    }

    void setupLabelLayer() {
        if (labelLayer == null) {
            labelLayer = new LabelDataSource();
        }

        // Starts only if stopped, so repeated calls keep the running layer. The text colour
        // depends on the mode at start time.
        if (!labelLayer.isRunning()) {
            boolean useWhiteText = selectViewGroup.getMode() != SelectViewGroup.SelectViewMode.TempMode;
            labelLayer.startLayer(getActivity(), baseControl, density, useWhiteText);
        }
    }


    // Set up the globe layers
    void setupGlobe() {
        // For maps
        coordSys = new SphericalMercatorCoordSystem();

        // Need a high res and low res data source
        double curTime = System.currentTimeMillis() / 1000.0;
        // setupGlobe must finish these steps before setupLayers, which reads the data sources,
        // shaders, coordinate system and bounds. All three sources share one timestamp in
        // fractional seconds so their time frames line up.
        highResDataSource = new HighResDataSource(getActivity().getCacheDir(), globeControl, curTime);
        lowResDataSource = new PrecipLowResDataSource(getActivity().getCacheDir(), globeControl, curTime);
        tempLowResDataSource = new TempLowResDataSource(getActivity().getCacheDir(), globeControl, curTime);

        MapActivityLocator mapActivity = (MapActivityLocator) getActivity();

        // And a precipitation color ramp shader
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Keeps the colour ramp at its stored pixel size instead of scaling it for screen density.
        opts.inScaled = false;
        Bitmap precipColorRamp = BitmapFactory.decodeResource(getResources(), R.drawable.colorsramp, opts);
        MaplyTexture precipColorRampTex = globeControl.addTexture(precipColorRamp, new MaplyBaseController.TextureSettings(), MaplyBaseController.ThreadMode.ThreadCurrent);
        precipShader = new PrecipShader(globeControl);
        // Each valid shader is registered under its own name, which layers reference through
        // setShaderName. Its colour ramp is bound to the s_colorRamp sampler.
        if (precipShader.valid()) {
            globeControl.addShaderProgram(precipShader, precipShader.getName());
            precipShader.addTexture("s_colorRamp", precipColorRampTex);
        } else {
            Crashlytics.logException(new Exception("Failed to create precipitation shader"));
            DLog.e("DarkSkyTest", "Failed to create precipitation shader");
        }

        Bitmap tempColorRemp = BitmapFactory.decodeResource(getResources(), R.drawable.colors_temp, opts);
        MaplyTexture tempColorRampTex = globeControl.addTexture(tempColorRemp, new MaplyBaseController.TextureSettings(), MaplyBaseController.ThreadMode.ThreadCurrent);
        tempShader = new TempShader(globeControl);
        if (tempShader.valid()) {
            globeControl.addShaderProgram(tempShader, tempShader.getName());
            tempShader.addTexture("s_colorRamp", tempColorRampTex);
        } else {
            Crashlytics.logException(new Exception("Failed to create precipitation shader"));
            DLog.e("DarkSkyTest", "Failed to create precipitation shader");
        }

        // Shader to feather the edges
        spotShader = new SpotShader(globeControl);
        // The spot shader reuses the precipitation colour ramp texture.
        if (spotShader.valid()) {
            globeControl.addShaderProgram(spotShader, spotShader.getName());
            spotShader.addTexture("s_colorRamp", precipColorRampTex);
        } else {
            Crashlytics.logException(new Exception("Failed to create spot shader"));
            DLog.e("DarkSkyTest", "Failed to create spot shader");
        }

        // Set up the locations of our image sources
        // For now, set the boundaries manually
        bounds = new Mbr[NumBoundingBox];
        // Each box runs from its lower-left to its upper-right corner, given as longitude and
        // latitude in degrees. The array length must match NumBoundingBox.
        bounds[0] = new Mbr(Point2d.FromDegrees(-130.0, 23.0), Point2d.FromDegrees(-63.0, 51.0));
        bounds[1] = new Mbr(Point2d.FromDegrees(-178.0, 50.0), Point2d.FromDegrees(-127.0, 72.0));
        bounds[2] = new Mbr(Point2d.FromDegrees(-162.0, 17.0), Point2d.FromDegrees(-152.0, 24.0));
        bounds[3] = new Mbr(Point2d.FromDegrees(-68.0, 17.0), Point2d.FromDegrees(-64.0, 19.0));
        bounds[4] = new Mbr(Point2d.FromDegrees(-12.0, 49.0), Point2d.FromDegrees(3.0, 59.7));

        // Set before setupLayers, so that onSaveInstanceState and update() treat the globe as live
        // from here on.
        isActive = true;

        boolean isRestore = false;
        SelectViewGroup.SelectViewMode viewMode;

        double height, max_height;
        // On restore, mode and height come from saved state, and lastCorners is taken now so
        // setupLayers re-checks the sticker once layers exist. Otherwise Settings.getDefaultMap()
        // decides: 1 is forecast, 2 is radar, 3 is temperature, and any other value means
        // automatic.
        if (startupPos != null) {
            isRestore = true;
            lastCorners = globeControl.getVisibleCorners();
            viewMode = startupMode;
            height = startupPos.getZ();
            if (viewMode == SelectViewGroup.SelectViewMode.RadarMode)
                max_height = MAX_RADAR_ZOOM_LEVEL;
            else
                max_height = MAX_ZOOM_THRESHOLD;
        } else switch (Settings.getDefaultMap()) {
            case 1: // forecast
                viewMode = SelectViewGroup.SelectViewMode.PrecipForecastMode;
                height = DEFAULT_FORECAST_ZOOM_LEVEL;
                max_height = MAX_ZOOM_THRESHOLD;
                break;
            case 2: // radar
                viewMode = SelectViewGroup.SelectViewMode.RadarMode;
                // Radar opens at the local height when precipitation is expected in the next hour,
                // and at the regional height otherwise.
                if (mapActivity.hasNextHourPrecip()) {
                    height = LOCAL_RADAR_ZOOM_LEVEL;
                } else {
                    height = REGIONAL_RADAR_ZOOM_LEVEL;
                }
                max_height = MAX_RADAR_ZOOM_LEVEL;
                break;
            case 3: // temp
                viewMode = SelectViewGroup.SelectViewMode.TempMode;
                height = DEFAULT_FORECAST_ZOOM_LEVEL;
                max_height = MAX_ZOOM_THRESHOLD;
                break;
            default: // automatic - radar if precipitation is expected in the next hour, forecast if not
                boolean showRadar = mapActivity.hasNextHourPrecip();
                if (showRadar) {
                    viewMode = SelectViewGroup.SelectViewMode.RadarMode;
                    height = LOCAL_RADAR_ZOOM_LEVEL;
                    max_height = MAX_RADAR_ZOOM_LEVEL;
                } else {
                    viewMode = SelectViewGroup.SelectViewMode.PrecipForecastMode;
                    height = DEFAULT_FORECAST_ZOOM_LEVEL;
                    max_height = MAX_ZOOM_THRESHOLD;
                }

                break;
        }
        // The mode must be set before setupLayers, since every layer choice reads it.
        selectViewGroup.setMode(viewMode);

        setupLayers();

        // The upper height is 0.25 for radar and 1.5 for other modes. showOrHideSpotController
        // resets it on each stop.
        globeControl.setZoomLimits(MIN_ZOOM_THRESHOLD, max_height);
        // On restore the camera is not moved to the user; the block below animates to the saved
        // position instead.
        drawLocationPlaceMarker(height, !isRestore);

        if (isRestore) {
            double animationDuration = 1;
            // Closer targets animate for longer: 0.25 or less takes 1.4 s, up to 0.33 takes 1.2 s,
            // and anything higher takes 1 s. For example, a saved height of 0.2 animates for 1.4
            // s.
            if (startupPos.getZ() <= REGIONAL_FORECAST_ZOOM_LEVEL) {
                if (startupPos.getZ() <= MAX_RADAR_ZOOM_LEVEL) {
                    animationDuration = 1.4;
                } else {
                    animationDuration = 1.2;
                }
            }
            globeControl.animatePositionGeo(startupPos.getX(), startupPos.getY(), startupPos.getZ(), animationDuration);
        }
    }

    /**
     * Returns true only when the marker location was updated. It returns false when there is no
     * globe, no user location, or no significant move since the last draw. In the last case
     * jumpToLocation is ignored too, so the camera stays put.
     */
    public boolean drawLocationPlaceMarker(double height, boolean jumpToLocation) {
        if (globeControl == null) {
            return false;
        }

        MapActivityLocator mapActivity = (MapActivityLocator) getActivity();
        Point2d userLoc = mapActivity.getDisplayLocation();
        // The time zone is refreshed even when this call returns false for a missing location.
        timeZone = mapActivity.getDisplayTimeZone();
        if (userLoc == null) {
            return false;
        }
        if (lastLocation != null && !DarkSkyUtil.significantLocationChange(
                userLoc.getX(), userLoc.getY(), lastLocation.getX(), lastLocation.getY())) {
            return false;
        } else {
            lastLocation = userLoc;
        }

        // If the star image fails to decode, the old marker stays, but lastLocation is still
        // updated and the camera can still move.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        if (bm != null) {
            ScreenMarker marker = new ScreenMarker();
            marker.image = bm;
            marker.loc = userLoc;
            // The marker is 40 by 56 dp, converted to pixels with the stored density.
            int w = DarkSkyUtil.dpToPx(density, 40);
            int h = DarkSkyUtil.dpToPx(density, 56);
            marker.size = new Point2d(w, h);
            MarkerInfo markerInfo = new MarkerInfo();
            if (currentPlaceMarker != null) {
                globeControl.removeObject(currentPlaceMarker, MaplyBaseController.ThreadMode.ThreadAny);
            }
            currentPlaceMarker = globeControl.addScreenMarker(marker, markerInfo, MaplyBaseController.ThreadMode.ThreadAny);
        }

        if (jumpToLocation) {
            // This may animate in or out depending on the height of the globe
            double animationDuration = 1;
            // Same duration rule as the restore in setupGlobe: 1.4 s at 0.25 or less, 1.2 s up to
            // 0.33, otherwise 1 s.
            if (height <= REGIONAL_FORECAST_ZOOM_LEVEL) {
                if (height <= MAX_RADAR_ZOOM_LEVEL) {
                    animationDuration = 1.4;
                } else {
                    animationDuration = 1.2;
                }
            }
            globeControl.animatePositionGeo(userLoc.getX(), userLoc.getY(), height, animationDuration);
        }
        return true;
    }

    // Only to test
    void testAutoReset() {
        // Rebuilds the layers every 60 s on the main looper and reschedules itself while
        // globeControl is non-null, which stops the loop once the view is destroyed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetLayers();
                if (globeControl != null) {
                    testAutoReset();
                }
            }
        }, 60000);
    }

    // Set up the lower res layer
    DataSource setupLowResLayer() {
        // The previous low-res layer is removed first. The method returns the data source that
        // matches the new layer, for the scrubber.
        if (globalLayer != null) {
            globeControl.removeLayer(globalLayer);
            globalLayer = null;
        }

        int theColor = Color.WHITE;

        // Mode dependent data source, shader, and layer positioning
        MultiplexTileSource lowResSource;
        Shader theShader;
        DataSource activeDataSource;
        int drawPriority;
        boolean coverPoles, handleEdges;
        // Radar and precipitation forecast share the precipitation source and shader at draw
        // priority 100, without pole or edge handling. Temperature, and any other mode, uses the
        // temperature source at priority 0, covers the poles and edges, shows the legend, and
        // switches the spot controller off.
        switch (selectViewGroup.getMode()) {
            case RadarMode:
            case PrecipForecastMode:
                activeDataSource = lowResDataSource;
                lowResSource = lowResDataSource.buildTileSource();
                theShader = precipShader;
                drawPriority = 100;
                coverPoles = false;
                handleEdges = false;
                legendView.setVisibility(View.GONE);
                break;
            case TempMode:
            default:
                activeDataSource = tempLowResDataSource;
                lowResSource = tempLowResDataSource.buildTileSource();
                theShader = tempShader;
                drawPriority = 0;
                coverPoles = true;
                handleEdges = true;
                legendView.setVisibility(View.VISIBLE);
                if (spotControl != null) {
                    spotControl.setOn(false);
                }
                break;
        }

        globalLayer = new QuadImageTileLayer(globeControl, coordSys, lowResSource);
        globalLayer.setSimultaneousFetches(8);
        globalLayer.setShaderName(theShader.getName());
        globalLayer.setTextureAtlasSize(1024);
        globalLayer.setSingleLevelLoading(false);
        globalLayer.setUseTargetZoomLevel(false);
        globalLayer.setCoverPoles(coverPoles);
        globalLayer.setHandleEdges(handleEdges);
        globalLayer.setFlipY(false);
        globalLayer.setImageDepth(lowResSource.getDepth());
        globalLayer.setAnimationWrap(false);
        globalLayer.setDrawPriority(drawPriority);
        globalLayer.setColor(theColor);
        globeControl.addLayer(globalLayer);

        // Keep the spot controller in sync with the new low res layer
        if (spotControl != null) {
            spotControl.setLowResLayer(globalLayer);
            // While the sticker is on, the new low-res layer is hidden one second later. The null
            // check covers the layer having been removed in the meantime.
            if (spotControl.getOn()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (globalLayer != null) {
                            globalLayer.setEnable(false);
                        }
                    }
                }, 1000);
            }
        }
        // Rebinds the scrubber to the new layer and source and redraws it.
        scrubberViewGroup.setLowResLayer(globalLayer, activeDataSource);
        scrubberViewGroup.pokeDisplay();

        return activeDataSource;
    }

    // Start up a cache cleanup thread
    void startCacheCleanup() {
        // Set up the cache cleaner
        if (cacheCleaner == null) {
            // Only one cleaner exists at a time. onCleanupFinished clears the field, so a later
            // setupLayers call starts a new pass. Each folder is given its source's cache length
            // and sixty times that value.
            cacheCleaner = new CacheCleaner("Cache Cleaner", this);
            cacheCleaner.addFolder(lowResDataSource.getCacheDir(), lowResDataSource.getCacheLength(), lowResDataSource.getCacheLength() * 60);
            cacheCleaner.addFolder(tempLowResDataSource.getCacheDir(), tempLowResDataSource.getCacheLength(), tempLowResDataSource.getCacheLength() * 60);
            cacheCleaner.addFolder(highResDataSource.getCacheDir(), highResDataSource.getCacheLength(), highResDataSource.getCacheLength() * 60);
            cacheCleaner.start();
        }
    }

    @Override
    public void onCleanupFinished(CacheCleaner cleaner) {
        // Called by the cleaner when its pass ends. It quits the cleaner and frees the slot for
        // the next one.
        cacheCleaner.quit();
        cacheCleaner = null;
    }

    // Set up all the various data sources
    void setupLayers() {
        // Called from setupGlobe and resetLayers. The low-res layer must come first, because
        // globalLayer is handed to the SpotController and the scrubber below.
        setupBaseLayer();
        setupLabelLayer();
        DataSource activeLowResDataSource = setupLowResLayer();

        startCacheCleanup();

        // Set up the high resolution layer
        MultiplexTileSource highResSource = highResDataSource.buildTileSource();
        // High-res tiles are requested only inside the radar boxes.
        for (Mbr mbr : bounds)
            highResSource.addGeoBoundingBox(mbr);

        // Builds them in layers above other data
        offlineLayer = new QuadImageOfflineLayer(globeControl, coordSys, highResSource);

        offlineLayer.setSingleLevelLoading(true);
        offlineLayer.setUseTargetZoomLevel(true);
        // Stays off until the spot controller turns it on for a view that overlaps a radar box.
        offlineLayer.setEnable(false);
        int[] levelLoads = {-2};
        offlineLayer.setMultiLevelLoads(levelLoads);
        offlineLayer.setImageDepth(highResSource.getDepth());
        offlineLayer.setRenderPeriod(4.f);
        offlineLayer.setFlipY(false);
        offlineLayer.setImportanceScale(0.25f);
        globeControl.addLayer(offlineLayer);

        // Recreated on each setupLayers call; clearLayers clears the old controller first.
        spotControl = new SpotController(globeControl,
                new SphericalMercatorCoordSystem(), globalLayer, offlineLayer, spotShader, highResSource.getDepth());

        // Connect the scrubber to the layer so we can manipulate frames and loading
        scrubberViewGroup.feedbackDelegate = this;
        scrubberViewGroup.setupScrubberAnimation(globeControl, globalLayer, spotControl, highResDataSource, activeLowResDataSource);

        // Restarts status polling for the new layers; startFrameTimer cancels any previous timer
        // itself.
        startFrameTimer();

        if (lastCorners != null) {
            // The check is queued on the globe's layer thread and then posted back to the main
            // looper, because showOrHideSpotController changes views.
            globeControl.getLayerThread().addTask(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showOrHideSpotController(lastCorners, true);
                        }
                    });
                }
            });
        }
    }

    // Set up the update timer to collect frame statuses
    void startFrameTimer() {
        // Cancels any existing timer so that only one timer ever feeds the scrubber.
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }

        if (globeControl != null) {
            frameTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // getActivity() returns null once the fragment is detached, and the tick is
                    // then skipped.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only one of the layers is shown at a time, so ask the visible one
                                QuadImageTileLayer.FrameStatus frameStatus = null;
                                // While the spot controller is on, the offline high-res layer is
                                // the one being shown, so its status is used.
                                if (spotControl != null && spotControl.getOn())
                                    frameStatus = offlineLayer.getFrameStatus();
                                else {
                                    if (globalLayer != null) {
                                        frameStatus = globalLayer.getFrameStatus();
                                    }
                                }

                                if (frameStatus != null) {
                                    scrubberViewGroup.setFrameStatus(frameStatus);
                                }
                            }
                        });
                    }
                }
            };
            // The first tick runs after one second, then one runs every second.
            frameTimer.scheduleAtFixedRate(task, 1000L, 1000L);
        }
    }

    // Shut down all the layers
    void clearLayers() {
        // The timer is stopped first so no tick reads layers while they are being removed. The
        // base and label layers are kept.
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }

        if (globalLayer != null) {
            globeControl.removeLayer(globalLayer);
            globalLayer = null;
        }

        if (offlineLayer != null) {
            // The image delegate is detached before the layer is removed from the globe.
            offlineLayer.setImageDelegate(null);
            globeControl.removeLayer(offlineLayer);
            offlineLayer = null;
        }

        if (spotControl != null) {
            spotControl.clear();
            spotControl = null;
        }
    }

    // Rebuild the layers with a fresh high res data source
    public void resetLayers() {
        // Only the high-res source is recreated with the current time. Both low-res sources keep
        // their objects and get fresh tile sources from setupLayers.
        if (globeControl != null) {
            clearLayers();

            if (highResDataSource != null) {
                highResDataSource = null;
                double curTime = System.currentTimeMillis() / 1000.0;
                highResDataSource = new HighResDataSource(getActivity().getCacheDir(), globeControl, curTime);
            }

            // Add in new layers of various types
            setupLayers();
        }
    }

    @Override
    public void updateScrubberTime(double newTime) {
    }

    // Called when the globe starts to move
    @Override
    public void globeDidStartMoving(GlobeController globeControl, boolean userMotion) {
    }

    // Called when the globe stops moving.  If we're at a decent level, put the high res layer up
    // We're going to create a sticker and turn off the low res layer
    @Override
    public void globeDidStopMoving(GlobeController globeControl, Point3d corners[], boolean userMotion) {
        // userMotion is not used. force is false, so the sticker is updated only as the spot
        // controller decides.
        showOrHideSpotController(corners, false);
    }

    /**
     * force is passed through to updateSticker. Corners are stored even when invalid, and only the
     * first four are used. Any null among them disables the sticker, and the sticker is only
     * considered in radar mode.
     */
    void showOrHideSpotController(Point3d[] corners, boolean force) {
        if (globeControl == null) {
            return;
        }

        lastCorners = corners;

        // The first four corners define a rectangle
        boolean validCorners = corners != null;
        Mbr mbr = new Mbr();
        if (validCorners) {
            for (int ii = 0; ii < 4; ii++) {
                if (corners[ii] == null)
                    validCorners = false;
                else
                    mbr.addPoint(new Point2d(corners[ii].getX(), corners[ii].getY()));
            }
        }

        // See if we're within a boundary set
        boolean overlaps = validCorners && selectViewGroup.getMode() == SelectViewGroup.SelectViewMode.RadarMode;
        if (overlaps) {
            overlaps = false;

            for (Mbr bound : bounds) {
                if (mbr.overlaps(bound)) {
                    overlaps = true;
                    break;
                }
            }
        }

        // The 10% expansion comes after the overlap test, so the test uses the actual visible
        // area.
        if (overlaps) {
            // Expand the sticker a bit so we don't see the edges that much
            mbr.expandByFraction(0.1);
        }

        // Show radar (or not)
        if (selectViewGroup.getMode() == SelectViewGroup.SelectViewMode.RadarMode) {
            // Radar limits the height to 0.25 and shows an hourly scrubber.
            globeControl.setZoomLimits(MIN_ZOOM_THRESHOLD, MAX_RADAR_ZOOM_LEVEL);
            scrubberViewGroup.setDisplayType(ScrubberViewGroup.DisplayType.Hourly, timeZone);

            if (overlaps) {
                if (spotControl != null) {
                    spotControl.setOn(true);

                    // Expand slightly to avoid weird anomalies at the edge
                    Mbr localMbr = new Mbr();
                    // The geographic corners are converted to the spot controller's local
                    // coordinates and padded on each side by 25% of the extent. For example, ll
                    // (0,0) and ur (4,2) give dx 1 and dy 0.5, so the result spans (-1,-0.5) to
                    // (5,2.5).
                    Point3d ll = spotControl.getCoordSystem().geographicToLocal(new Point3d(mbr.ll.getX(), mbr.ll.getY(), 0.0));
                    Point3d ur = spotControl.getCoordSystem().geographicToLocal(new Point3d(mbr.ur.getX(), mbr.ur.getY(), 0.0));

                    double buffScale = SPATIAL_BUFFER;
                    double dx = (ur.getX() - ll.getX()) * buffScale;
                    double dy = (ur.getY() - ll.getY()) * buffScale;
                    localMbr.ll = new Point2d(ll.getX() - dx, ll.getY() - dy);
                    localMbr.ur = new Point2d(ur.getX() + dx, ur.getY() + dy);

                    spotControl.updateSticker(localMbr, force);
                }

                noRadarCoverageView.setVisibility(View.GONE);
            } else {
                // Outside coverage the sticker is removed and the controller turned off. The
                // message appears only at radar heights of 0.25 or less.
                if (spotControl != null) {
                    spotControl.clearSticker();
                    spotControl.setOn(false, false);
                }

                if (globeControl.getPositionGeo().getZ() <= MAX_RADAR_ZOOM_LEVEL) {
                    noRadarCoverageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Other modes restore the 1.5 upper limit, show a daily scrubber, and hide both the
            // message and the sticker.
            globeControl.setZoomLimits(MIN_ZOOM_THRESHOLD, MAX_ZOOM_THRESHOLD);
            scrubberViewGroup.setDisplayType(ScrubberViewGroup.DisplayType.Daily, timeZone);
            noRadarCoverageView.setVisibility(View.GONE);

            if (spotControl != null) {
                spotControl.clearSticker();
                spotControl.setOn(false);
            }
        }
    }

    /**
     * Does nothing without a globe. The first call starts the graphics. A later call more than ten
     * minutes after the last start or rebuild rebuilds all layers; otherwise it moves the scrubber
     * to now, unless playback is running.
     */
    public void update() {
        if (globeControl != null) {
            long now = System.currentTimeMillis();
            if (!isActive) {
                startGraphics();
                lastUpdateTime = now;
            } else {
                if (now - lastUpdateTime > updateInterval) {
                    resetLayers();
                    lastUpdateTime = now;
                } else {
                    // only set the time if the user isn't playing
                    if (scrubberViewGroup != null && !scrubberViewGroup.isPlaying) {
                        scrubberViewGroup.setDisplayedTime(now / 1000.0, true);
                    }
                }

                // Redraws the star at the current height. The camera only moves if the user's
                // location changed significantly since the last draw.
                if (globeControl.getPositionGeo() != null) {
                    drawLocationPlaceMarker(globeControl.getPositionGeo().getZ(), true);
                }
            }
        }
    }

    /**
     * Lets the host request an update before the view exists; onCreateView runs it once the view
     * has been built.
     */
    public void setupAllViewsWhenCreated() {
        setupAllViews = true;
    }
}
