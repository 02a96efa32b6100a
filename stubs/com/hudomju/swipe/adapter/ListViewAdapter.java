// Stand-in for the swipe-to-dismiss library's ListViewAdapter: not the real library; gives the listener its ListView.
package com.hudomju.swipe.adapter;

import android.widget.ListView;

public class ListViewAdapter {
  private final ListView listView;

  public ListViewAdapter(ListView listView) { this.listView = listView; }

  public ListView getListView() { return listView; }
}
