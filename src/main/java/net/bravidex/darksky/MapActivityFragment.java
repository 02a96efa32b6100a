/*
 * Hosts a WhirlyGlobe-Maply globe that shows weather imagery, with a mode selector on top and a
 * time scrubber at the bottom. Setup runs in stages: onCreateView builds the globe and legend but
 * returns an empty RelativeLayout. update() calls startGraphics while isActive is false, which
 * attaches the views and defers setupGlobe until the globe's surface exists. setupGlobe builds the
 * data sources and shaders, then the base, low res and offline high res layers and the spot
 * controller, and only then sets isActive. Afterwards, globe stops and mode changes decide whether
 * the spot controller and hourly scrubber show, using the shared lastCorners and bounds. A
 * one-second timer feeds layer frame status to the scrubber, and update() rebuilds the layers once
 * more than ten minutes have passed.
 */
package net.bravidex.darksky;

import net.bravidex.darksky.map.shaders.TempShader;
import net.bravidex.darksky.map.SpotShader;
import net.bravidex.darksky.map.SpotController;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.GlobeController;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own callback target for scrubber, gesture, selector and cache cleaner
 * events; of the gesture callbacks, only globeDidStopMoving does anything.
 */
public class MapActivityFragment extends Fragment implements ScrubberViewGroup.ScrubberFeedback, GlobeController.GestureDelegate, SelectViewGroup.SelectFeedback, CacheCleaner.CacheCleanerFeedback {

    /**
     * Set to null in onDestroyView, which is why the delayed runnables, resetLayers and
     * startFrameTimer check it before use.
     */
    GlobeController globeControl = null;
    QuadImageTileLayer baseLayer = null;
    QuadImageTileLayer globalLayer = null;
    PrecipShader precipShader = null;
    TempShader tempShader = null;
    SpotShader spotShader = null;

    /**
     * Set true only after setupGlobe has built shaders and layers, and false in onDestroyView; it
     * decides whether startGraphics adds views and whether onResume restarts the timer.
     */
    boolean isActive = false;

    HighResDataSource highResDataSource;
    PrecipLowResDataSource lowResDataSource;
    TempLowResDataSource tempLowResDataSource;

    ScrubberViewGroup scrubberViewGroup = null;
    /**
     * Height of the scrubber band in pixels; the legend's bottom margin also uses it.
     */
    int scrubberHeight;
    RelativeLayout layout = null;
    /**
     * Filled in setupGlobe; showOrHideSpotController needs it to be set before it runs.
     */
    Mbr bounds[] = null;

    SelectViewGroup selectViewGroup = null;

    public TempUnit tempUnits = TempUnit.Fahrenheit;

    ImageView legendView = null;
    FrameLayout midLayout = null;

    /**
     * Length of bounds; setupGlobe fills exactly this many entries, so the two must change
     * together.
     */
    static int NumBoundingBox = 5;

    QuadImageOfflineLayer offlineLayer = null;
    /**
     * At most one timer runs, because startFrameTimer cancels any existing one; onPause,
     * onDestroyView and clearLayers also cancel it.
     */
    Timer frameTimer = null;
    SphericalMercatorCoordSystem coordSys = null;

    /**
     * When non-null, setupGlobe jumps straight to this geo position and startupMode instead of
     * flying to the activity's location.
     */
    Point3d startupPos = null;
    SelectViewGroup.SelectViewMode startupMode = SelectViewGroup.SelectViewMode.PrecipMode;

    /**
     * Exclusive range for the globe position's z in showOrHideSpotController, e.g. z = 0.1 passes
     * while z = 0.25 or 0 fails.
     */
    static float MinSpotVis =  0.f, MaxSpotVis  = 0.25f;

    /**
     * Only one cleaner exists at a time; cacheCleanerDone sets this to null so a later setupLayers
     * can start another.
     */
    CacheCleaner cacheCleaner = null;

    ComponentObject stickerObj = null;
    /**
     * Rebuilt by every setupLayers and cleared by clearLayers, so it is null between the two.
     */
    SpotController spotControl = null;

    // Time we last updated for wall clock / tile refresh
    long lastUpdateTime = 0;
    // Interval to adjust the time on the tiles and scrubber
    final static long adjustTimeInterval = 60000;
    // Interval (10min) to reset the layer
    final static long updateInterval = 600000;

    /**
     * Scales the 64 dp scrubber band by screen density, e.g. density 2.0 gives 128 px. It puts the
     * globe view and legend into midLayout but does not attach midLayout; startGraphics adds it
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;
        float height = dm.heightPixels;
        float smallestDiMention = width;
        if (height < smallestDiMention)
            smallestDiMention = height;

        // Size the box at the bottom as indicated
        final float AbsScrubberHeight = 64;
        scrubberHeight = (int)(AbsScrubberHeight * dm.density);

        GlobeController.Settings vcSettings = new GlobeController.Settings();
        vcSettings.clearColor = Color.parseColor("#F6F6F6");
        globeControl = new GlobeController(getActivity(),vcSettings);
        globeControl.gestureDelegate = this;
        legendView = new ImageView(getActivity());
        // Only this local follows the units setting; the tempUnits field stays Fahrenheit whatever
        // the units.
        TempUnit legendUnit = TempUnit.Fahrenheit;
        // The legend bitmap follows the app-wide units: "F" picks the Fahrenheit image, and any
        // other value picks Celsius.
        if (Units.tempUnits().equals("F"))
            legendUnit = TempUnit.Fahrenheit;
        else
            legendUnit = TempUnit.Celsius;
        Bitmap legendBitmap = BitmapFactory.decodeResource(getResources(), legendUnit == TempUnit.Celsius ? R.drawable.temp_colors_celsius : R.drawable.temp_colors_fahrenheit);
        legendView.setImageBitmap(legendBitmap);
        legendView.setAdjustViewBounds(true);
        // Caps the legend at half the bitmap's pixel size, and adjustViewBounds keeps its aspect
        // ratio.
        legendView.setMaxWidth(legendBitmap.getWidth()/2);
        legendView.setMaxHeight(legendBitmap.getHeight()/2);
        // Hidden until setupLowResLayer switches to temperature mode.
        legendView.setVisibility(View.GONE);

        FrameLayout.LayoutParams globeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams legendParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        legendParams.gravity=Gravity.BOTTOM | Gravity.RIGHT;
        // Places the legend 4 px above the scrubber band, which is later laid over the bottom of
        // the full-height map.
        legendParams.bottomMargin = scrubberHeight+4;
        midLayout = new FrameLayout(getActivity());
        // Index 0 keeps the globe underneath the legend.
        midLayout.addView(globeControl.getContentView(),0, globeParams);
        midLayout.addView(legendView,1, legendParams);

        // Note: Params not set but assigned below
        layout = new RelativeLayout(getActivity());

        return layout;
    }

    /**
     * Stops the status polling while paused; onResume starts it again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (frameTimer != null)
            frameTimer.cancel();
        frameTimer = null;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Nothing is restarted until setupGlobe has finished and set isActive.
        if(globeControl != null && isActive) {
            startFrameTimer();
            // If the pause was long enough, update() rebuilds the layers.
            update();
        }
    }

    // Add the selector and scrubber views, then set up the globe once the surface is ready
    public void startGraphics() {
        // Views are added only before the first setup; setupGlobe is queued on every call.
        // midLayout goes in first so the selector and scrubber added after it draw on top.
        if (!isActive) {
            selectViewGroup = new SelectViewGroup(getActivity(), this);
            scrubberViewGroup = new ScrubberViewGroup(getActivity());
            RelativeLayout.LayoutParams selParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams mapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams scrubberParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,scrubberHeight);

            layout.addView(midLayout,mapParams);
            selParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layout.addView(selectViewGroup,selParams);
            scrubberParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addView(scrubberViewGroup, scrubberParams);
        }

        // Start up on the UI thread
        globeControl.addPostSurfaceRunnable(new Runnable() {
            // Runs setupGlobe once the globe's surface is ready rather than immediately.
            @Override
            public void run() {
                setupGlobe();
            }
        });
    }

    /**
     * Calls shutdown only if setup finished. Clearing globeControl and lastCorners makes the
     * pending delayed runnables skip their work, and resetting isActive makes the next update()
     * start graphics again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (globeControl != null)
        {
            if (isActive)
                globeControl.shutdown();
            baseLayer = null;
            globeControl = null;
            globalLayer = null;
            precipShader = null;
            tempShader = null;
            spotShader = null;
            lastCorners = null;
        }

        if (frameTimer != null)
            frameTimer.cancel();
        frameTimer = null;

        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateScrubberTime(double newTime) {

    }

    // User changed the cloud cover/precipitation vs. temperature
    @Override
    public void selectionDidChange(SelectViewGroup selectViewGroup) {
        // BaseMapDataSource depends on the selected mode, so the base layer is removed first to
        // force setupBaseLayer to rebuild it. setupLowResLayer replaces its own layer, and
        // playback stops.
        if (baseLayer != null)
        {
            globeControl.removeLayer(baseLayer);
            baseLayer = null;
        }
        setupBaseLayer();
        setupLowResLayer();
        scrubberViewGroup.stopPlaying();

        // If we're showing a spot, we need to wait for everything to shutdown, then bring it back
        if (lastCorners != null) {
            // The delay is 1000 ms, and the runnable checks the fields again because the view may
            // have been destroyed in the meantime. force is true so the sticker is redrawn for the
            // new mode.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (globeControl != null && lastCorners != null)
                        showOrHideSpotController(lastCorners,true);
                }
            }, 1000);
        }
    }

    /**
     * Logs native and Java heap figures in MB to two decimals, e.g. 52428800 bytes / 1048576 =
     * 50.00. The Runtime values use long division, so they are truncated to whole MB before
     * formatting.
     */
    void dumpMemory()
    {
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1024*1024));
        Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Log.d("maply","heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
        long memSize = Runtime.getRuntime().totalMemory() / 1048576L;
        long memMax = Runtime.getRuntime().maxMemory() / 1048576L;
        long memFree = Runtime.getRuntime().freeMemory() / 1048576L;
        Log.d("maply","memory: allocated: " + df.format(new Double(memSize)) + "MB of " + df.format(new Double(memMax)) + "MB (" + df.format(new Double(memFree)) + "MB free)");
    }

    // Build the base layer based on the current selection
    void setupBaseLayer(){
        // Does nothing if a base layer already exists, so callers that change mode must remove and
        // null it first.
        if (baseLayer == null) {
            BaseMapDataSource dataSource = new BaseMapDataSource(getActivity(), globeControl, selectViewGroup.getMode());
            baseLayer = new QuadImageTileLayer(globeControl, coordSys, dataSource.remoteTileSource);
            baseLayer.setSimultaneousFetches(8);
            baseLayer.setCoverPoles(dataSource.coverPoles);
            baseLayer.setHandleEdges(dataSource.handleEdges);
            baseLayer.setImageFormat(dataSource.imageFormat);
            baseLayer.setDrawPriority(dataSource.drawPriority);
            globeControl.addLayer(baseLayer);
        }
    }

    // Called in the user interface thread
    // Do the heavy lifting or loading in sequence
    void setupGlobe()
    {
        // Need to know the coordinate system to use it everywhere else
        coordSys = new SphericalMercatorCoordSystem();

        // Various data sources go here
        double curTime = System.currentTimeMillis()/1000.0;
        // Order matters: coordSys and these data sources must exist before setupLayers, and the
        // shaders are built before it because setupLowResLayer reads a shader's name. All three
        // sources share one start time, in seconds since the epoch.
        highResDataSource = new HighResDataSource(getActivity(), globeControl, curTime);
        lowResDataSource = new PrecipLowResDataSource(getActivity(),globeControl, curTime);
        tempLowResDataSource = new TempLowResDataSource(getActivity(),globeControl, curTime);

        MapActivityLocator activity =(MapActivityLocator)getActivity();

        // Set up the precipitation shader
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Without inScaled=false the ramp bitmap would be scaled by density, so shaders would
        // sample resampled colors instead of the original texels.
        opt.inScaled=false;
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.colorsramp, opt);
        // ThreadCurrent adds the texture on this thread; the returned handle is bound to both the
        // precipitation and spot shaders.
        MaplyTexture colorRampTex = globeControl.addTexture(image, new MaplyBaseController.TextureSettings(), MaplyBaseController.ThreadMode.ThreadCurrent);
        precipShader = new PrecipShader(globeControl);
        if (precipShader.valid()) {
            globeControl.addShaderProgram(precipShader,precipShader.getName());
            // "s_colorRamp" is the sampler name the shader reads the ramp texture from.
            precipShader.addTexture("s_colorRamp",colorRampTex);
            precipShader.setBlankColor(0);
        } else {
            Log.e("DarkSkyTest","Failed to create precipitation shader");
        }

        // Set up the temperature shader
        image = BitmapFactory.decodeResource(getResources(), R.drawable.colors_temp, opt);
        MaplyTexture tempColorRampTex = globeControl.addTexture(image, new MaplyBaseController.TextureSettings(), MaplyBaseController.ThreadMode.ThreadCurrent);
        tempShader = new TempShader(globeControl);
        if (tempShader.valid()) {
            globeControl.addShaderProgram(tempShader,tempShader.getName());
            tempShader.addTexture("s_colorRamp",tempColorRampTex);
        } else {
            Log.e("DarkSkyTest","Failed to create precipitation shader");
        }

        // Load up the spot shader, which uses the precipitation color ramp
        spotShader = new SpotShader(globeControl);
        // The spot shader reuses colorRampTex from above, so spot colors match the precipitation
        // layer's colors.
        if (spotShader.valid()) {
            globeControl.addShaderProgram(spotShader,spotShader.getName());
            spotShader.addTexture("s_colorRamp",colorRampTex);
        } else {
            Log.e("DarkSkyTest","Failed to create spot shader");
        }

        // Sets up layers based on current shaders
        setupLayers();

        // We're up and going
        isActive = true;

        // Bounding boxes for the areas where the spot controller can show up
        bounds = new Mbr[NumBoundingBox];
        // Each box runs from its min corner (longitude, latitude in degrees) to its max corner,
        // e.g. bounds[0] spans longitude -130 to -63 and latitude 23 to 51.
        bounds[0] = new Mbr(Point2d.FromDegrees(-130,23),Point2d.FromDegrees(-63,51));
        bounds[1] = new Mbr(Point2d.FromDegrees(-178,50),Point2d.FromDegrees(-127,72));
        bounds[2] = new Mbr(Point2d.FromDegrees(-162,17),Point2d.FromDegrees(-152,24));
        bounds[3] = new Mbr(Point2d.FromDegrees(-68,17),Point2d.FromDegrees(-64,19));
        bounds[4] = new Mbr(Point2d.FromDegrees(-12,49),Point2d.FromDegrees(3,59.7));

        // If we have a startup position, then we'll jump there.
        if (startupPos != null) {
            // The jump is immediate, unlike the one-second animated pan in updateLocation.
            globeControl.setPositionGeo(startupPos.getX(), startupPos.getY(), startupPos.getZ());
            selectViewGroup.setMode(startupMode);
            // Corners can be null, e.g. when no globe is visible, so the spot check is skipped.
            Point3d corners[] = globeControl.getVisibleCorners();
            if (corners != null)
                showOrHideSpotController(corners, true);
        }
        else {
            // Without a startup position, the globe marks and flies to the activity's own
            // location.
            updateLocation();
        }
    }

    // Update the user location.  Always returns true
    public boolean updateLocation(){
        // The hosting activity must implement MapActivityLocator, or this cast throws. A star
        // marker 120x168 is added at the location, the view pans there over one second, and the
        // method returns true in every case.
        MapActivityLocator mapActivity =(MapActivityLocator)getActivity();
        Point2d loc = mapActivity.getDisplayLocation();
        final double altitude = mapActivity.getDisplayAltitude();

        // Add a marker so they remember where they are
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.star);
        // If decoding fails, no marker is added, but the pan still happens.
        if (img != null) {
            ScreenMarker marker = new ScreenMarker();
            marker.image = img;
            marker.loc = loc;
            marker.size = new Point2d(120, 168);
            MarkerInfo markerInfo = new MarkerInfo();
            globeControl.addScreenMarker(marker, markerInfo, MaplyBaseController.ThreadMode.ThreadAny);
        }

        // And start panning there
        globeControl.animatePositionGeo(loc.getX(), loc.getY(), altitude, 1.f);

        return true;
    }

    // Run a timer to reset the layers every so often
    void testAutoReset()
    {
        // Reposts itself every adjustTimeInterval (60 s) on the main looper and keeps going while
        // globeControl is non-null; resetLayers does nothing after teardown.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetLayers();
                if (globeControl != null)
                    testAutoReset();
            }
        },adjustTimeInterval);
    }

    // Build the low res layer, given the selected mode
    void setupLowResLayer()
    {
        // The mode sets the source, shader, pole and edge handling, draw priority and legend
        // visibility. Precipitation uses priority 100 with no poles; temperature uses priority 0,
        // covers poles and shows the legend. The shaders and data sources from setupGlobe must
        // already exist.
        if (globalLayer != null) {
            globeControl.removeLayer(globalLayer);
            globalLayer = null;
        }

        DataSource dataSource;
        MultiplexTileSource lowResSource;
        Shader theShader;
        boolean coverPoles,handleEdges;
        // 0xffffffff is opaque white, so the layer's color leaves the shader output as it is.
        int colorVal = 0xffffffff,drawPriority;
        if (selectViewGroup.getMode() == SelectViewGroup.SelectViewMode.PrecipMode) {
            dataSource = lowResDataSource;
            lowResSource = lowResDataSource.buildTileSource();
            theShader = precipShader;
            coverPoles = false;
            handleEdges = false;
            drawPriority = 100;
            legendView.setVisibility(View.GONE);
        } else {
            dataSource = tempLowResDataSource;
            lowResSource = tempLowResDataSource.buildTileSource();
            theShader = tempShader;
            coverPoles = true;
            handleEdges = true;
            drawPriority = 0;
            legendView.setVisibility(View.VISIBLE);
            // The spot controller is switched off in temperature mode, because
            // showOrHideSpotController only ever enables it in precipitation mode.
            if (spotControl != null)
                spotControl.setOn(false);
        }

        // Both temp and precip use the same image layer approach
        globalLayer = new QuadImageTileLayer(globeControl,coordSys,lowResSource);
        globalLayer.setSimultaneousFetches(8);
        globalLayer.setShaderName(theShader.getName());
        globalLayer.setTextureAtlasSize(1024);
        globalLayer.setSingleLevelLoading(false);
        globalLayer.setUseTargetZoomLevel(false);
        globalLayer.setCoverPoles(coverPoles);
        globalLayer.setHandleEdges(handleEdges);
        globalLayer.setFlipY(false);
        // The layer's image depth matches the multiplexed source's depth, so each tile holds every
        // image the source supplies.
        globalLayer.setImageDepth(lowResSource.getDepth());
        globalLayer.setAnimationWrap(false);
        globalLayer.setImportanceScale(0.5f);
        globalLayer.setDrawPriority(drawPriority);
        globalLayer.setColor(colorVal);
        globeControl.addLayer(globalLayer);

        // Tell the spot controller who it's overlaying
        if (spotControl != null) {
            spotControl.setLowResLayer(globalLayer);
            if (spotControl.on) {
                // As the spot controller takes over, turn off the low res
                Handler handler = new Handler();
                // After 1000 ms this disables whatever globalLayer holds at that moment, not
                // necessarily the layer built here.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        globalLayer.setEnable(false);
                    }
                }, 1000);
            }
        }

        // Tell the scrubber about it too
        scrubberViewGroup.setLowResLayer(globalLayer,dataSource);
        // The scrubber gets both the new layer and its data source, then redraws.
        scrubberViewGroup.pokeDisplay();
    }

    @Override
    public void userDidSelect(GlobeController globeControl, Object selObj, Point2d loc, Point2d screenLoc) {

    }

    @Override
    public void userDidTap(GlobeController globeControl, Point2d loc, Point2d screenLoc) {

    }

    @Override
    public void userDidLongPress(GlobeController globeControl, Object selObj, Point2d loc, Point2d screenLoc) {

    }

    @Override
    public void globeDidStartMoving(GlobeController globeControl, boolean userMotion) {

    }

    /**
     * force is false, so spotControl.updateSticker receives false here.
     */
    @Override
    public void globeDidStopMoving(GlobeController globeControl, Point3d corners[], boolean userMotion) {
        // Once it stops we'll create a spot in the area if there is the data to support it
        showOrHideSpotController(corners,false);
    }

    @Override
    public void globeDidMove(GlobeController globeControl, Point3d[] corners, boolean userMotion) {

    }

    /**
     * Remembers the last visible corners so a mode change or layer rebuild can restore the spot;
     * onDestroyView clears it.
     */
    Point3d lastCorners[] = null;
    /**
     * Shows the spot only if z lies strictly between 0 and 0.25, the mode is precipitation, all
     * four corners are non-null, and their bounding box overlaps one of the bounds boxes. E.g. z =
     * 0.3 turns it off and sets the scrubber to Daily. The corners array needs at least four
     * entries.
     */
    void showOrHideSpotController(Point3d corners[],boolean force)
    {
        lastCorners = corners;

        Point3d loc = globeControl.getPosition();

        boolean isOK = true;
        // Outside the height range, the spot is rejected here.
        if (!(MinSpotVis < loc.getZ() && loc.getZ() < MaxSpotVis))
            isOK = false;

        if (isOK) {
            // These are the modes where we want to be down in the weeds
            if (selectViewGroup.getMode() == SelectViewGroup.SelectViewMode.PrecipMode)
                isOK = true;
            else
                isOK = false;
        }

        // Is all or part of at least one corner contained in our eligible bounding area?
        Mbr cornerMbr = new Mbr();
        // A null corner rejects the spot, but the loop still adds the other corners to the box.
        for (int ii=0;ii<4;ii++) {
            Point3d corner = corners[ii];
            if (corner != null)
                cornerMbr.addPoint(new Point2d(corner.getX(),corner.getY()));
            else
                isOK = false;
        }
        if (isOK) {
            boolean found = false;
            // One overlapping box is enough to stop the search.
            for (Mbr testMbr : bounds)
                if (cornerMbr.overlaps(testMbr)) {
                    found = true;
                    break;
                }
            isOK = found;
        }

        // Figure out a good region here
        if (isOK)
            cornerMbr.expandByFraction(0.1);

        // When accepted, the region grown by 0.1 goes to updateSticker and the scrubber switches
        // to hourly; otherwise the sticker is cleared and the scrubber shows daily.
        if (isOK)
        {
            // Turn on the spot controller and update the display
            if (spotControl != null)
            {
                spotControl.setOn(true);
                spotControl.updateSticker(cornerMbr, force);
            }
            scrubberViewGroup.setDisplayType(ScrubberViewGroup.DisplayType.Hourly);
        }
        else
        {
            // Turn off the spot controller
            if (spotControl != null) {
                spotControl.clearSticker();
                spotControl.setOn(false);
            }
            scrubberViewGroup.setDisplayType(ScrubberViewGroup.DisplayType.Daily);
        }
    }

    // Set up the image layer for display
    void setupLayers()
    {
        // Order matters: the low res layer must exist before the spot controller and scrubber
        // animation take it, and the offline layer before the spot controller. The base layer is
        // kept if it already exists.
        setupBaseLayer();

        // Figure out what kind of temp/cloud cover were in
        setupLowResLayer();

        // Set up the high res layer
        startCacheCleanup();
        // High res tiles come through an offline layer whose image depth matches the source.
        MultiplexTileSource highResSource = highResDataSource.buildTileSource();
        offlineLayer = new QuadImageOfflineLayer(globeControl,coordSys,highResSource);
        offlineLayer.setUseTargetZoomLevel(false);
        offlineLayer.setSingleLevelLoading(false);
        offlineLayer.setImageDepth(highResSource.getDepth());
        offlineLayer.setRenderPeriod(4.f);
        offlineLayer.setFlipY(false);
        globeControl.addLayer(offlineLayer);

        // Set up the spot controller
        spotControl = new SpotController(globeControl,new SphericalMercatorCoordSystem(),globalLayer,offlineLayer,spotShader,highResSource.getDepth());

        // Set up the animation itself
        // The scrubber is what handles the animation behavior
        scrubberViewGroup.feedbackDelegate = this;
        // The feedback delegate is set first, then the scrubber is wired to the new layers and
        // spot controller, since each rebuild replaces them.
        scrubberViewGroup.setupScrubberAnimation(globeControl,globalLayer,spotControl,highResDataSource,lowResDataSource);

        startFrameTimer();

        // The restore is queued on the globe's layer thread and then posted back to the main
        // looper, so it runs after the layer thread reaches this task and then on the UI thread,
        // where the scrubber views can be touched. It reads lastCorners at that moment.
        if (lastCorners != null) {
            globeControl.getLayerThread().addTask(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showOrHideSpotController(MapActivityFragment.this.lastCorners, true);
                        }
                    });
                }
            });
        }
    }

    // Create a timer to monitor the frame status
    void startFrameTimer()
    {
        // Cancels any earlier timer first. After a 1000 ms delay it polls every 1000 ms on the
        // Timer's own thread, reading the offline layer's status while the spot controller is on
        // and the low res layer's otherwise.
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }

        if (globeControl != null) {
            // let's pull for status on the animation
            frameTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    final QuadImageTileLayer.FrameStatus frameStatus;
                    boolean isHighRes = false;
                    if (spotControl != null && spotControl.getOn()) {
                        frameStatus = offlineLayer.getFrameStatus();
                        isHighRes = true;
                    } else if (globalLayer != null)
                        frameStatus = globalLayer.getFrameStatus();
                    else
                        frameStatus = null;

                    final boolean highResVal = isHighRes;
                    final QuadImageTileLayer.FrameStatus finalFrameStatus = frameStatus;
                    if (frameStatus != null) {
                        // getActivity() is null once the fragment is detached, and that update is
                        // dropped.
                        Activity activity = getActivity();
                        if (activity != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (highResVal)
                                        MapActivityFragment.this.scrubberViewGroup.setFrameStatus(finalFrameStatus);
                                    else
                                        MapActivityFragment.this.scrubberViewGroup.setFrameStatus(finalFrameStatus);
                                }
                            });
                    }

                    if (frameStatus != null) {
                        String str = "  ";
                        for (int ii = 0; ii < frameStatus.tilesLoaded.length; ii++) {
                            str += " " + frameStatus.tilesLoaded[ii];
                            str += "(";
                            if (frameStatus.complete[ii])
                                str += "l";
                            else
                                str += "u";
                            if (ii == frameStatus.currentFrame)
                                str += "*";
                            str += ")";
                        }
                    }
                }
            };
            frameTimer.scheduleAtFixedRate(timerTask,1000,1000);
        }
    }

    // Tear down the layers that we're displaying
    void clearLayers()
    {
        // The timer is stopped first so it does not poll layers while they are removed. The base
        // layer is left in place.
        if (frameTimer != null)
            frameTimer.cancel();
        frameTimer = null;

        if (globalLayer != null) {
            globeControl.removeLayer(globalLayer);
            globalLayer = null;
        }
        if (offlineLayer != null) {
            // The image delegate is cleared before the offline layer is removed.
            offlineLayer.setImageDelegate(null);
            globeControl.removeLayer(offlineLayer);
            offlineLayer = null;
        }
        if (spotControl != null) {
            spotControl.clear();
            spotControl = null;
        }
    }

    // Tear down the layers and set them up again
    public void resetLayers()
    {
        // Does nothing after onDestroyView; otherwise it rebuilds every layer except the base
        // layer.
        if (globeControl != null) {
            clearLayers();
            setupLayers();
        }
    }

    // Start cleaning up the high res cache
    void startCacheCleanup(){
        // Needs highResDataSource, so it only works after setupGlobe has built the data sources. A
        // cleaner already running is left as it is.
        if (cacheCleaner == null) {
            cacheCleaner = new CacheCleaner("Cache Cleaner",this);
            cacheCleaner.addCacheDir(highResDataSource.getCacheDir(),highResDataSource.getCacheLength());
            cacheCleaner.start();
        }
    }

    // Called back when the cache cleaner is done
    @Override
    public void cacheCleanerDone(CacheCleaner cleaner){
        // Acts on the field rather than the callback's argument, and nulls it so startCacheCleanup
        // can start a new cleaner.
        cacheCleaner.quit();
        cacheCleaner = null;
    }

    /**
     * Not yet active starts graphics; more than 600000 ms since the last update resets the layers.
     * Otherwise, when idle for more than 60000 ms, it moves the scrubber to now, in seconds. E.g.
     * at 120 s the time is adjusted, and at 660 s the layers reset. The third branch does not
     * update lastUpdateTime.
     */
    public void update(){
        // Do any pending updates if we need to
        long nowTime = System.currentTimeMillis();
        if (!isActive) {
            startGraphics();
            lastUpdateTime = nowTime;
        } else if (nowTime - lastUpdateTime > updateInterval) {
            resetLayers();
            lastUpdateTime = nowTime;
        } else if (scrubberViewGroup != null && !scrubberViewGroup.isPlaying)
            if (nowTime - lastUpdateTime > adjustTimeInterval) {
                scrubberViewGroup.setDisplayedTime((double) nowTime / 1000,true);
            }
    }

    /**
     * Two units; only the legend in onCreateView chooses between them from the units setting.
     */
    enum TempUnit {
        Celsius,
        Fahrenheit
    }
}
