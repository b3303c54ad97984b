/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

/** A period of a DASH presentation. */
public final class Period {

  public final List<AdaptationSet> adaptationSets;

  public Period(List<AdaptationSet> adaptationSets) {
    this.adaptationSets = adaptationSets;
  }

  /** The index of the first adaptation set of the type (see {@link AdaptationSet}), or -1. */
  public int getAdaptationSetIndex(int type) {
    for (int i = 0; i < adaptationSets.size(); i++) {
      if (adaptationSets.get(i).type == type) {
        return i;
      }
    }
    return -1;
  }
}
