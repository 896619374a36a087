/*
 * LoadStrategy narrowed by a cpm floor. Rounds and gaps still come from the load config, and
 * setTargetCpm both sets the floor and starts the run.
 */
package net.vallara.ads.placement.strategy;

import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.placement.PlacementConfig.LoadStrategyConfig;
import net.vallara.ads.placement.PlacementConfig.PoolConfig;

/**
 * Loads only the vendors whose cpm is above a target cpm.
 */
public class PreloadStrategy extends LoadStrategy {
    private float targetCpm;

    public PreloadStrategy(PoolConfig poolConfig, LoadStrategyConfig loadConfig) {
        super(poolConfig, loadConfig);
    }

    /**
     * Starts a load for the target, or re-targets the running one.
     */
    public void setTargetCpm(float targetCpm) {
        this.targetCpm = targetCpm;
        startRun();
    }

    @Override
    protected boolean accepts(VendorConfig vendorConfig) {
        // Strictly above. Until a target is set it is 0, so a run started through start() skips
        // vendors with cpm 0.
        return vendorConfig.getCpm() > targetCpm;
    }
}
