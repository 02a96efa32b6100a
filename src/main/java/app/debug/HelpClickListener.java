/*
 * Dialog button listener that opens a fixed help page through AppResources.openUrl, using the
 * activity of the fragment passed to its constructor.
 */
package app.debug;

import android.content.DialogInterface;

import app.util.AppResources;

public final class HelpClickListener implements DialogInterface.OnClickListener {
  public final SupportFragment fragment;

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    AppResources.openUrl(this.fragment.getActivity(), "https://forecast.example/help/android");
  }

  public HelpClickListener(SupportFragment supportFragment) {
    this.fragment = supportFragment;
  }
}
