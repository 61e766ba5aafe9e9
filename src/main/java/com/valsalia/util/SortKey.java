/*
 * Pairs a candidate string with its StringMetric score against a name, so candidates sort by that
 * score.
 */
package com.valsalia.util;

import com.valsalia.internal.metric.StringMetric;

public final class SortKey
  implements Comparable
{
  public String label;
  public Integer rank;
  
  public SortKey(String name, String candidate)
  {
    this.rank = StringMetric.score(name, candidate);
    this.label = candidate;
  }
  
  @Override
  public final int compareTo(Object other)
  {
    // Ascending by rank.
    return this.rank.compareTo(((SortKey)other).rank);
  }
}
