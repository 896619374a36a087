/*
 * Strategy that accepts every vendor of the pool and takes its extra-round count and gap from the
 * load strategy config. It keeps the base start delay of zero, so a run begins on the next
 * main-loop turn.
 */
package net.vallara.ads.placement.strategy;

import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.PlacementConfig.LoadStrategyConfig;
import net.vallara.ads.placement.PlacementConfig.PoolConfig;

/**
 * Loads every vendor of the pool, with the extra rounds of the "loadStrategy" config.
 */
public class LoadStrategy extends Strategy {
    private LoadStrategyConfig loadConfig;
    private String source;

    public LoadStrategy(PoolConfig poolConfig, LoadStrategyConfig loadConfig) {
        super(poolConfig);
        this.loadConfig = loadConfig;
    }

    /**
     * Who the load is for: "loader", "preload" or "auto".
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void start() {
        // Logs only when a new run will begin; startRun itself ignores calls while a run is going
        // or after release.
        if (getState() != State.RUNNING) {
            Logger.debug("LoadStrategy", "start for " + source);
        }
        startRun();
    }

    /**
     * Takes effect from the next lookup, even inside a running round, because Strategy reads
     * poolConfig anew at every tier step.
     */
    public void updateConfig(PoolConfig poolConfig, LoadStrategyConfig loadConfig) {
        this.poolConfig = poolConfig;
        this.loadConfig = loadConfig;
    }

    @Override
    protected int getExtraRounds() {
        return loadConfig.getMaxExtraRound();
    }

    @Override
    protected long getRoundGapMillis() {
        // Already in milliseconds, unlike the preemption config, which gives seconds.
        return loadConfig.getRoundGapInMillisecond();
    }
}
