/*
 * Holds an ad chance's name, millisecond start time and ad type.
 */
package net.vallara.ads.base.stats;

public class AdChanceInfo {
    public String adChance;
    public long startTime;
    String adType;
}
