// Stand-in for WhirlyGlobe-Maply's GlobeMapFragment: not the real library; an androidx Fragment (its hosts page it as one) making a GlobeController that draws nothing.
package com.mousebird.maply;

import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class GlobeMapFragment extends Fragment {
  public enum MapDisplayType { Globe, Map }

  protected GlobeController globeControl;
  protected MaplyBaseController baseControl;
  protected GlobeController.Settings globeSettings;

  protected abstract MapDisplayType chooseDisplayType();

  protected abstract void preControlCreated();

  protected abstract void controlHasStarted();

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The result is ignored, so a globe is built even for Map, whereas the library would create a
    // map controller.
    chooseDisplayType();
    preControlCreated();
    globeControl = new GlobeController(getActivity(), globeSettings != null ? globeSettings : new GlobeController.Settings());
    baseControl = globeControl;
    if (this instanceof GlobeController.GestureDelegate) globeControl.gestureDelegate = (GlobeController.GestureDelegate) this;
    globeControl.addPostSurfaceRunnable(this::controlHasStarted);
    return globeControl.getContentView();
  }

  @Override public void onDestroyView() {
    if (globeControl != null) globeControl.shutdown();
    super.onDestroyView();
  }
}
