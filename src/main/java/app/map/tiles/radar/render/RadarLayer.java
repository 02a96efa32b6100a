/*
 * Shows an animated precipitation radar on the globe. addLayer builds a time-stepped multi-frame
 * tile source and a disabled QuadImageOfflineLayer that renders it. Each finished frame arrives in
 * renderedImage as a texture stored by index in frames. setBounds creates the single sticker the
 * frames are drawn on. setFrame picks the two frames around a fractional position, hands them to
 * the sticker and sets the shader's interpolation and scale uniforms. Displayed state is guarded
 * by this object's lock, and replaced textures wait in retiredTextures until setFrame or
 * removeLayer frees them.
 */
package app.map.tiles.radar.render;

import app.map.WeatherLayer;
import app.map.tiles.radar.RadarLayerControl;
import app.map.tiles.radar.RadarTileSourceBuilder;
import app.net.ForecastApi;

import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.Mbr;
import com.mousebird.maply.MultiplexTileSource;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.QuadImageOfflineLayer;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.Shader;
import com.mousebird.maply.Sticker;
import com.mousebird.maply.StickerInfo;

import java.util.ArrayList;

public class RadarLayer implements RadarLayerControl, QuadImageOfflineLayer.RenderedImageDelegate
{
  /**
   * Holds textures that were replaced or dropped but may still be shown by the sticker;
   * removeRetiredTextures frees them together.
   */
  public final ArrayList<MaplyTexture> retiredTextures;
  public final MaplyTexture placeholder;
  public final Mbr[] boundingBoxes;
  public RadarTileSourceBuilder sourceBuilder;
  public MaplyTexture[] frames;
  /**
   * Bounds of the current sticker; null when there is none, so the next setBounds always rebuilds.
   */
  public Mbr currentBounds;

  public QuadImageOfflineLayer offlineLayer = null;
  public Shader shader = null;

  public ComponentObject sticker = null;
  public Point2d scale;
  /**
   * Stays 1 until addLayer reads the tile source depth.
   */
  public int frameCount = 1;
  /**
   * renderedImage and setBounds set it and setFrame clears it; isReady reports it, and setFrame
   * uses it to redraw an unchanged position.
   */
  public boolean dirty = true;
  public float position = 0;

  public RadarLayer(MaplyTexture placeHolder, Mbr[] boundingBoxes)
  {
    this.currentBounds = null;
    this.placeholder = placeHolder;
    this.boundingBoxes = boundingBoxes;
    this.retiredTextures = new ArrayList<>();
  }

  @Override
  public void addLayer(GlobeController globe, CoordSystem coordSystem)
  {
    shader = WeatherLayer.RADAR.createShader(globe, placeholder);
    sourceBuilder = new RadarTileSourceBuilder(WeatherLayer.RADAR, globe.getActivity().getCacheDir());

    MultiplexTileSource tileSource = sourceBuilder.createSource(globe, coordSystem, ForecastApi.decodeKey());
    // One slot per frame, filled by renderedImage using level as the index.
    frameCount = tileSource.getDepth();
    frames = new MaplyTexture[frameCount];

    
    for(Mbr bb: boundingBoxes)
    {
      tileSource.addGeoBoundingBox(bb);
    }

    offlineLayer = new QuadImageOfflineLayer(globe, coordSystem, tileSource);
    offlineLayer.setSingleLevelLoading(true);
    offlineLayer.setUseTargetZoomLevel(true);
    // Stays off until enable() is called, and setFrame does nothing while it is off.
    offlineLayer.setEnable(false);
    offlineLayer.setMultiLevelLoads(new int[] { -2 });
    offlineLayer.setImageDepth(frameCount);
    offlineLayer.setRenderPeriod(4);
    offlineLayer.setFlipY(false);
    offlineLayer.setImportanceScale(0.25f);
    // Each rendered frame texture comes back to this object through renderedImage.
    offlineLayer.setImageDelegate(this);

    globe.addLayer(offlineLayer);
  }

  @Override
  public boolean isReady()
  {
    return dirty;
  }
  
  @Override
  public void enable()
  {
    if (offlineLayer != null)
    {
      offlineLayer.setEnable(true);
    }
  }
  
  @Override
  public RadarTileSourceBuilder getSourceBuilder()
  {
    return sourceBuilder;
  }

  @Override
  public void renderedImage(QuadImageOfflineLayer layer, MaplyTexture texture, int width, int height,
                            Point2d real, int level)
  {
    synchronized (this)
    {
      final MaplyTexture frame = frames[level];

      // The old texture is queued rather than freed because the sticker may still show it;
      // setFrame frees it after swapping images.
      if (frame != null) retiredTextures.add(frame);

      frames[level] = texture;

      // setFrame turns this into u_scaleX and u_scaleY as 50000 divided by each part. For example,
      // real x 100 and width 512 give 51200, so u_scaleX is about 0.98.
      scale = new Point2d(real.getX()*width,real.getY()*height);
      dirty = true;
    }
  }

  public void clearSticker(final GlobeController globe)
  {
    synchronized (this)
    {
      if (sticker != null)
      {
        globe.removeObject(sticker, MaplyBaseController.ThreadMode.ThreadCurrent);
        sticker = null;
        // Clearing the bounds makes the next setBounds rebuild even for equal bounds.
        currentBounds = null;
      }
    }
  }

  public final StickerInfo createStickerInfo(GlobeController globe)
  {
    StickerInfo stickerInfo = new StickerInfo();
    stickerInfo.setMinVis(10000000000.0f);
    stickerInfo.setMaxVis(10000000000.0f);
    stickerInfo.setColor(1.0f, 1.0f, 1.0f, 0.75f);
    stickerInfo.setDrawPriority(200);
    // Starts disabled, and setFrame enables a copy once it has images. It reads shader, so it
    // works only after addLayer.
    stickerInfo.setEnable(false);
    stickerInfo.setShaderName(globe, shader.getName());
    return stickerInfo;
  }

  @Override
  public void removeLayer(GlobeController controller)
  {
    if(offlineLayer != null)
    {
      offlineLayer.setImageDelegate(null);
      controller.removeLayer(offlineLayer);
      offlineLayer = null;
    }
    clearSticker(controller);
    synchronized (this)
    {
      if (frames != null)
      {
        // Every stored frame is queued and its slot nulled, then the queue is freed; frames keeps
        // its length.
        for (int ii = 0; ii < frames.length; ii++)
        {
          if (frames[ii] != null) retiredTextures.add(frames[ii]);
          frames[ii] = null;
        }
      }
      removeRetiredTextures(controller);
    }
  }

  @Override
  public void setFrame(GlobeController globe, float newPosition, boolean animation)
  {
    // Skips the work when the position is unchanged and no new frame or bounds have arrived.
    if (position == newPosition && !dirty) return;
    if (offlineLayer == null || !offlineLayer.getEnable()) return;
    if(sticker == null || frames == null) return;
    if (newPosition < -1) newPosition = -1;
    synchronized (this)
    {
      dirty = false;

      final ArrayList<MaplyTexture> images = new ArrayList<>();

      float interp = 0.0f;

      position = newPosition;

      int startFrame = (int) Math.floor(position);
      if (startFrame >= frameCount) startFrame = frameCount - 1;

      interp = position - startFrame;

      // With 15 frames, position 3.4 gives start 3, end 4 and interp 0.4. Position 14.5 gives
      // start 14 and end -1, and interp becomes 1.5 after the later +1, so the shader moves frame
      // 14 half a step. Position -1 gives no images and hides the sticker.
      int endFrame = (int) Math.ceil(position);
      if (endFrame >= frameCount) endFrame = -1;

      // If the animation is running, load the frames nearest the current one first
      if(animation && startFrame != -1 &&  offlineLayer != null)
      {
        // The order starts at the current frame, then alternates after and before it within the
        // array. For example, depth 5 and start 3 give 3, 4, 2, 1, 0.
        int[] priorities = new int[offlineLayer.getImageDepth()];
        int frameId = startFrame;
        priorities[0] = frameId;
        int added = 1;
        for(int ii = 1; ii < priorities.length; ii++)
        {
          int offset1 = frameId + ii;
          int offset2 = frameId - ii;

          if(offset1 < priorities.length)
          {
            priorities[added++] = offset1;
          }
          if(offset2 >= 0)
          {
            priorities[added++] = offset2;
          }
        }
        offlineLayer.setFrameLoadingPriority(priorities);
      }

      // Missing textures are skipped, so images may hold zero, one or two entries; an integer
      // position adds the same frame twice.
      if (startFrame >= 0 && startFrame < frames.length && frames[startFrame] != null)
      {
        images.add(frames[startFrame]);
      }

      if (endFrame >= 0 && endFrame < frames.length && frames[endFrame] != null)
      {
        images.add(frames[endFrame]);
      }

      // No next frame past the last one
      if (endFrame == -1) interp += 1.0;

      if(scale != null)
      {
        shader.setUniform("u_scaleX", 50000.0 / scale.getX());
        shader.setUniform("u_scaleY", 50000.0 / scale.getY());
      }

      // With no frame ready, the sticker is hidden rather than changed.
      if (images.size() == 0)
      {
        globe.disableObject(sticker, MaplyBaseController.ThreadMode.ThreadCurrent);
      }
      else
      {
        globe.enableObject(sticker, MaplyBaseController.ThreadMode.ThreadCurrent);

        // A fresh info carries the images in start-then-end order.
        StickerInfo stickerInfo =  createStickerInfo(globe);
        stickerInfo.setEnable(true);
        stickerInfo.setImages(images);

        globe.changeSticker(sticker, stickerInfo, MaplyBaseController.ThreadMode.ThreadCurrent);

        shader.setUniform("u_interp", interp);
      }

      // Runs only after the sticker has been given its new images.
      removeRetiredTextures(globe);
    }
  }

  /** Frees the queued textures; callers hold this object's lock. */
  private void removeRetiredTextures(GlobeController globe)
  {
    for(MaplyTexture texture: retiredTextures)
    {
      globe.removeTexture(texture, MaplyBaseController.ThreadMode.ThreadCurrent);
    }
    retiredTextures.clear();
  }

  @Override
  public QuadImageTileLayer.FrameStatus getFrameStatus()
  {
    // Null before addLayer and after removeLayer.
    return offlineLayer != null? offlineLayer.getFrameStatus(): null;
  }

  public void setBounds(GlobeController globe, CoordSystem coordSystem, Mbr bounds, boolean force)
  {
    synchronized (this)
    {
      // Equal bounds skip the rebuild unless force is set.
      if (currentBounds != null && currentBounds.equals(bounds) && !force)
      {
        return;
      }

      // The old sticker is removed only after its replacement has been added.
      final ComponentObject oldImageStickerA = sticker;
      sticker = null;

      StickerInfo stickerInfo = createStickerInfo(globe);
      // Set up the actual sticker
      Sticker newSticker = new Sticker();
      newSticker.setEpsilon(0.0001, 10, 10, 20, 20);
      newSticker.setLowerLeft(bounds.ll.getX(), bounds.ll.getY());
      newSticker.setUpperRight(bounds.ur.getX(), bounds.ur.getY());
      newSticker.setCoordSys(coordSystem);
      final ArrayList<MaplyTexture> images = new ArrayList<>();
      // Two empty textures fill the sticker's image slots until setFrame supplies real frames.
      images.add(new MaplyTexture());
      images.add(new MaplyTexture());
      newSticker.setImages(images);

      final ArrayList<Sticker> stickers = new ArrayList<>();
      stickers.add(newSticker);

      sticker = globe.addStickers(stickers, stickerInfo, MaplyBaseController.ThreadMode.ThreadCurrent);

      // Requires addLayer first, since offlineLayer and frames are used here.
      offlineLayer.setMbr(bounds);
      currentBounds = bounds;
      dirty = true;
      if (oldImageStickerA != null)
      {
        globe.removeObject(oldImageStickerA, MaplyBaseController.ThreadMode.ThreadCurrent);
      }

      // Frames rendered for the old bounds are queued and cleared, so setFrame shows nothing until
      // renderedImage delivers new ones.
      int index = 0;
      for (MaplyTexture frame : frames)
      {
        if (frame != null)
        {
          retiredTextures.add(frame);
          frames[index] = null;
        }
        ++index;
      }
    }
  }
}
