package com.valsalia.util;

import com.valsalia.internal.metric.StringMetric;

public final class SortKey
  implements Comparable
{
  public String label;
  public Integer rank;
  
  public SortKey(String comparer, String str)
  {
    this.rank = StringMetric.score(comparer, str);
    this.label = str;
  }
  
  @Override
  public final int compareTo(Object other)
  {
    // Orders by metric score only, ascending; equal scores compare as equal regardless of label.
    return this.rank.compareTo(((SortKey)other).rank);
  }
}
