package net.bravidex.darksky.map;

import com.mousebird.maply.ComponentObject;
import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyBaseController;
import com.mousebird.maply.MaplyTexture;
import com.mousebird.maply.Mbr;
import com.mousebird.maply.Point2d;
import com.mousebird.maply.QuadImageOfflineLayer;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.Shader;
import com.mousebird.maply.Sticker;
import com.mousebird.maply.StickerInfo;

import java.util.ArrayList;

import net.bravidex.darksky.util.DLog;

/**
 * Blends a fractional frame index between two offline-rendered textures on a single sticker, and
 * swaps in the low-res layer when turned off.
 */
public class SpotController implements QuadImageOfflineLayer.RenderedImageDelegate
{
	private GlobeController globeControl = null;
	private CoordSystem coordSys = null;
	private QuadImageTileLayer lowResLayer = null;
	private QuadImageOfflineLayer offlineLayer = null;
	private Shader spotShader = null;
	private ComponentObject stickerObj = null;
	private Mbr currentMbr = null;
	private float currentImage = 0;
	private int imageDepth = 1;
	private boolean on = true;
	private boolean forceUpdate = true;
	private float minVis,maxVis;
	private int drawPriority = 100000;

	private MaplyTexture[] activeTextures;
	private ArrayList<MaplyTexture> texturesToRemove;
    private Point2d texSize;
	
	public SpotController(GlobeController inGlobeControl,CoordSystem inCoordSys,QuadImageTileLayer inLowResLayer,QuadImageOfflineLayer inLayer,Shader spotShader,int inImageDepth) {	
		minVis = 1e10f;
		maxVis = 1e10f;
		imageDepth = inImageDepth;
        globeControl = inGlobeControl;
        coordSys = inCoordSys;
        lowResLayer = inLowResLayer;
        offlineLayer = inLayer;
        offlineLayer.setImageDelegate(this);
		
		// One slot per frame; renderedImage writes into these by frame index, so frames must fall
		// within 0..imageDepth-1.
		activeTextures = new MaplyTexture[imageDepth];
		texturesToRemove = new ArrayList<MaplyTexture>();
		this.spotShader = spotShader;
	}

	/**
	 Turn the spot controller on or off.  By default it's on.
	 */
	public void setOn(boolean newOn)
	{
        // Turning on hides the low-res layer and turning off shows it, so exactly one of the two
        // layers is enabled.
        setOn(newOn, !newOn);
	}
    public void setOn(boolean enabledOfflineLayer, boolean enableLowResLayer) {
        if (offlineLayer != null) {
            offlineLayer.setEnable(enabledOfflineLayer);
        }
        if (lowResLayer != null) {
            lowResLayer.setEnable(enableLowResLayer);
        }
        on = enabledOfflineLayer;
    }
	
	/**
	 We maintain a lower resolution pass that we use as a preview when cancelling changes
	 or prior to the rendered image showing up.
	 
	 This is the layer we'll disable when we're on, and re-enable when we're off.
	 */
	public void setLowResLayer(QuadImageTileLayer inLowResLayer)
	{
		lowResLayer = inLowResLayer;

		// A layer set while the controller is on is disabled right away, so it never draws over
		// the rendered imagery.
		if (on && lowResLayer != null)
			lowResLayer.setEnable(false);
	}
	
	/**
	 Returns if the spot controller is running or not.
	 */
	public boolean getOn()
	{
		return on;
	}
	
	/**
	 Set the min and max visibility used by the sticker we're depending on.
	 */
	public void setVisibility(float newMinVis,float newMaxVis)
	{
		minVis = newMinVis;
		maxVis = newMaxVis;
	}
	
	/**
	 Set the draw priority.
	 */
	public void setDrawPriority(int newDrawPriority)
	{
		drawPriority = newDrawPriority;
	}
	
	/**
	 * image1 is not used; the priority order is built from image0 alone.
	 */
	void updatePriorities(int image0,int image1)
	{
		if (image0 == -1)
			return;
		
		// Let's compile the import images and update the priorities
		int[] prior = new int[offlineLayer.getImageDepth()];
		int iter = image0;
		// Now we'll go outward
		int where = 0;
		prior[where] = iter;  where++;
		for (int ii=1;ii<prior.length;ii++)
		{
		  int up = iter+ii;
		  int down = iter-ii;
		  if (up < prior.length) {
			  prior[where] = up;  where++;
		  }
		  if (down >= 0) {
			  prior[where] = down;  where++;
		  }
		}
		
		offlineLayer.setFrameLoadingPriority(prior);
	}
	
	public float getCurrentImage()
	{
		return currentImage;
	}
	
	/**
	 Set the current (fractional) frame, blending between the two nearest textures.
	 */
	public void setCurrentImage(float newCurrentImage,boolean runUpdatePriorities)
	{
		// forceUpdate is set after a new texture or sticker arrives, so the same frame index is
		// redrawn instead of skipped.
		if (currentImage == newCurrentImage && !forceUpdate)
			return;
		
		// Pop the imagery on instead
		if (on && stickerObj != null && activeTextures != null)
		{
			// Values below -1 are clamped, so floor gives at least -1, which matches no texture.
			if (newCurrentImage < -1)
				newCurrentImage = -1;

			synchronized (this) {
				forceUpdate = false;
				ArrayList<MaplyTexture> drawTextures = new ArrayList<MaplyTexture>();

				// Note: Should leave one outside the active range
				currentImage = newCurrentImage;
				int image0 = (int) Math.floor(currentImage);
				// Past the last frame, image0 stays on the last texture and t grows past 1.
				if (image0 >= imageDepth)
					image0 = imageDepth - 1;
				float t = currentImage - image0;
				int image1 = (int) Math.ceil(currentImage);
				// -1 marks "no second frame", so only image0 is drawn.
				if (image1 >= imageDepth)
					image1 = -1;

				// Let's load the more interesting images first
				if (runUpdatePriorities) {
					updatePriorities(image0, image1);
				}

				if (image0 >= 0 && image0 < activeTextures.length && activeTextures[image0] != null)
					drawTextures.add(activeTextures[image0]);
				if (image1 >= 0 && image1 < activeTextures.length && activeTextures[image1] != null)
					drawTextures.add(activeTextures[image1]);

				// Note: Hacking
				if (image1 == -1)
					t = (float) (t + 1.0);

				if (texSize != null) {
					// The scale is 50000 divided by the texture's extent, which renderedImage sets
					// as centerSize times the pixel size.
					spotShader.setUniform("u_scaleX", 50000.0 / texSize.getX());
					spotShader.setUniform("u_scaleY", 50000.0 / texSize.getY());
				}

				// The sticker is hidden while no frame near the current index has rendered yet.
				if (drawTextures.size() == 0)
				{
					globeControl.disableObject(stickerObj, MaplyBaseController.ThreadMode.ThreadCurrent);
				} else
				{
					globeControl.enableObject(stickerObj, MaplyBaseController.ThreadMode.ThreadCurrent);
					StickerInfo stickerInfo = makeStickerInfo();
					stickerInfo.setEnable(true);
					stickerInfo.setImages(drawTextures);
					globeControl.changeSticker(stickerObj, stickerInfo, MaplyBaseController.ThreadMode.ThreadCurrent);
					spotShader.setUniform("u_interp", t);
				}

				// Textures are removed only after the sticker has moved to its new images, so a
				// texture still on screen is never freed.
				for (MaplyTexture tex : texturesToRemove)
				{
					globeControl.removeTexture(tex, MaplyBaseController.ThreadMode.ThreadCurrent);
				}
				texturesToRemove.clear();
			}
		}
	}

	/**
	 Shutdown the spot controller and clean everything up.
	 */
	public void clear()
	{
		// Only the sticker is removed here. The layers and the textures still waiting in the
		// arrays stay as they are.
		clearSticker();
	}
	
	/**
	 Clean up just the sticker in the spot controller.  This is useful if the sticking
	 parameters change.
	 */
	public void clearSticker()
	{
		synchronized (this) {
			if (stickerObj != null) {
				globeControl.removeObject(stickerObj, MaplyBaseController.ThreadMode.ThreadCurrent);
				stickerObj = null;
				// Resetting the bounding box makes the next updateSticker rebuild even for the
				// same Mbr.
				currentMbr = null;
			}
		}
	}
	
	private StickerInfo makeStickerInfo()
	{
		StickerInfo stickerInfo = new StickerInfo();
		stickerInfo.setMinVis(minVis);
		stickerInfo.setMaxVis(maxVis);
		stickerInfo.setColor(1.f, 1.f, 1.f, 0.75f);
        // The draw priority is fixed at 200, so the value from setDrawPriority is not applied
        // here.
        stickerInfo.setDrawPriority(200);
		// Created disabled; setCurrentImage enables it once real textures exist.
		stickerInfo.setEnable(false);
		stickerInfo.setShaderName(globeControl,spotShader.getName());

        return stickerInfo;
	}
	
	/**
	 Update the controlling sticker with the given bounding box.  May also be used
	 for setting the outer limit of the rendering.
	*/
	public void updateSticker(Mbr localMbr,boolean force)
	{
		synchronized (this) {
			// The sticker is rebuilt only when the bounds change or the caller forces it.
			if (currentMbr == null || !currentMbr.equals(localMbr) || force) {
                ComponentObject oldStickerObj = stickerObj;
                stickerObj = null;
				StickerInfo stickerInfo = makeStickerInfo();

				// Set up the sticker and it's geometry
				Sticker sticker = new Sticker();
				sticker.setEpsilon(0.0001,10,10,20,20);
				sticker.setLowerLeft(localMbr.ll.getX(), localMbr.ll.getY());
				sticker.setUpperRight(localMbr.ur.getX(), localMbr.ur.getY());
				sticker.setCoordSys(coordSys);
				// Add two placeholder images
				ArrayList<MaplyTexture> fakeImages = new ArrayList<MaplyTexture>();
				// Two placeholder textures reserve the two image slots that setCurrentImage later
				// fills through changeSticker.
				fakeImages.add(new MaplyTexture());
				fakeImages.add(new MaplyTexture());
				sticker.setImages(fakeImages);
				ArrayList<Sticker> stickers = new ArrayList<Sticker>();
				stickers.add(sticker);
				stickerObj = globeControl.addStickers(stickers, stickerInfo, MaplyBaseController.ThreadMode.ThreadCurrent);

				offlineLayer.setMbr(localMbr);
				currentMbr = localMbr;
				forceUpdate = true;

				// The new sticker is added before the old one is removed, which avoids a gap with
				// nothing drawn.
				if (oldStickerObj != null) {
					globeControl.removeObject(oldStickerObj, MaplyBaseController.ThreadMode.ThreadCurrent);
				}

				// Remove any previous textures
				int which = 0;
				// Textures for the old bounds are queued for removal and are freed on the next
				// setCurrentImage.
				for (MaplyTexture tex : activeTextures )
				{
					if (tex != null)
					{
						texturesToRemove.add(tex);
						activeTextures[which] = null;
					}
					which++;
				}
			}
		}
	}

	/// Delegate
	// We get this when the offline rendering is done
	@Override
	public void renderedImage(QuadImageOfflineLayer layer,MaplyTexture tex,int texSizeX,int texSizeY,Point2d centerSize,int frame)
	{
		// This only logs; an out-of-range frame still throws below when activeTextures is indexed.
		if (frame < 0 || frame >= activeTextures.length) {
			DLog.e("Maply",String.format("Got frame out of bounds: %d",frame));
		}

		// We hang on to the old textures and get rid of them more aggressively
		synchronized (this) {
			MaplyTexture oldTex = activeTextures[frame];
			// A replaced texture is queued rather than freed, because the sticker may still be
			// showing it.
			if (oldTex != null)
				texturesToRemove.add(oldTex);
			activeTextures[frame] = tex;
            texSize = new Point2d(centerSize.getX()*texSizeX,centerSize.getY()*texSizeY);
			forceUpdate = true;
		}
	}
	
	public int getImageDepth()
	{
		return imageDepth;
	}
	
	public boolean forceUpdate() { return forceUpdate; }

	public CoordSystem getCoordSystem() { return coordSys; }
}
