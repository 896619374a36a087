/*
 * Strategy run that loads only vendors priced above a target cpm, usually the best pooled ad's.
 * setTargetCpm sets the target and starts a run. maxRetryNumber becomes the base class's extra
 * rounds, so 2 means three passes over the tiers.
 */
package net.vallara.ads.placement.strategy;

import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.placement.PlacementConfig.PoolConfig;
import net.vallara.ads.placement.PlacementConfig.PreemptionConfig;

/**
 * Tries the vendors whose cpm is above the best pooled ad's, after startDelayInSecond and then
 * every roundGapInSecond, up to maxRetryNumber retries.
 */
public class PreemptionStrategy extends Strategy {
    private PreemptionConfig preemptionConfig;
    private float targetCpm;

    public PreemptionStrategy(PoolConfig poolConfig, PreemptionConfig preemptionConfig) {
        super(poolConfig);
        this.preemptionConfig = preemptionConfig;
    }

    /**
     * If a run is already going, no new run starts. The new target still applies to vendors not
     * yet started, since accepts reads the field each time.
     */
    public void setTargetCpm(float targetCpm) {
        this.targetCpm = targetCpm;
        startRun();
    }

    public void updateConfig(PoolConfig poolConfig, PreemptionConfig preemptionConfig) {
        this.poolConfig = poolConfig;
        this.preemptionConfig = preemptionConfig;
    }

    @Override
    protected boolean accepts(VendorConfig vendorConfig) {
        // Strictly above: a vendor priced exactly at the target is skipped.
        return vendorConfig.getCpm() > targetCpm;
    }

    @Override
    protected int getExtraRounds() {
        return preemptionConfig.getMaxRetryNumber();
    }

    @Override
    protected long getRoundGapMillis() {
        // Seconds to milliseconds, e.g. 30 becomes 30000; 1000L keeps the product a long.
        return preemptionConfig.getRoundGapInSecond() * 1000L;
    }

    @Override
    protected long getStartDelayMillis() {
        return preemptionConfig.getStartDelayInSecond() * 1000L;
    }
}
