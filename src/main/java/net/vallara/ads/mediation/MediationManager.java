/*
 * Keeps a process-wide list of live placement controllers and exposes a Provider that lends their
 * ads to a placement that asks. fetch finds the asking placement's ad type and orders the other
 * controllers by their highest cpm. It then pulls from each controller of the same type until
 * count ads are gathered. register and unregister change the list under its own lock. The sort and
 * the fetches work on a copy taken under that lock.
 */
package net.vallara.ads.mediation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.PlacementController;

/**
 * The standby source: when a placement with "standby" enabled has not filled its loader within
 * the wait time, the ads ready in the other live placements of the same ad type fill it, best cpm
 * first.
 */
public class MediationManager {
    private static final MediationManager instance = new MediationManager();
    private final List<PlacementController> controllers = new ArrayList<>();
    private final Provider provider = new Provider() {
        @Override
        public Collection<Ad> fetch(int count, AdLoader loader, String placementName) {
            List<Ad> ads = new ArrayList<>();
            // Stays null when placementName is not registered. equals(null) is then false for
            // every controller, so an empty list is returned.
            String adType = null;
            List<PlacementController> others = new ArrayList<>();
            // Copy taken under the lock, so the controllers' fetchAd calls run without holding it.
            synchronized (controllers) {
                for (PlacementController controller : controllers) {
                    // Every controller with the asking name is excluded. If several share that
                    // name, the last one's ad type wins.
                    if (controller.getConfig().getName().equals(placementName)) {
                        adType = controller.getConfig().getVendorCommonConfig().getAdType();
                    } else {
                        others.add(controller);
                    }
                }
            }
            Collections.sort(others, new Comparator<PlacementController>() {
                @Override
                public int compare(PlacementController lhs, PlacementController rhs) {
                    // rhs before lhs sorts in descending order: highest cpms of 1.2, 3.0 and 0.5
                    // are visited as 3.0, 1.2, 0.5.
                    return Float.compare(rhs.getHighestCpm(), lhs.getHighestCpm());
                }
            });
            for (PlacementController controller : others) {
                // Asks only for the shortfall. With count 3, if the first controller gives 2 the
                // next is asked for 1, and once ads are full the remaining controllers are
                // skipped.
                if (ads.size() < count && controller.getConfig().getVendorCommonConfig().getAdType().equals(adType)) {
                    ads.addAll(controller.fetchAd(count - ads.size(), loader, placementName));
                }
            }
            return ads;
        }
    };

    public static MediationManager getInstance() {
        return instance;
    }

    public Provider getProvider() {
        return provider;
    }

    public void register(PlacementController controller) {
        synchronized (controllers) {
            controllers.add(controller);
        }
    }

    public void unregister(PlacementController controller) {
        synchronized (controllers) {
            controllers.remove(controller);
        }
    }

    public interface Provider {
        Collection<Ad> fetch(int count, AdLoader loader, String placementName);
    }
}
