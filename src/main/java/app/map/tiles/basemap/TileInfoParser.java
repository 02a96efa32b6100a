/*
 * Turns JSON tile-description text into a RemoteTileInfo, giving null on malformed JSON, and lists
 * the three basemap styles.
 */
package app.map.tiles.basemap;

import com.mousebird.maply.RemoteTileInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TileInfoParser
{
  public static RemoteTileInfo parseTileInfo(String string)
  {
    try
    {
      JSONObject jsonObject = new JSONObject(string);
      return new RemoteTileInfo(jsonObject);
    }
    catch(JSONException je)
    {
      // Malformed tile info yields no tile info
    }
    return null;
  }

  public enum MapStyle
  {
    BASE, BASE_DARK, OVERLAY
  }
}
