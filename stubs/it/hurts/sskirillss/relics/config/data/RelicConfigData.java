// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.config.data;

import it.hurts.sskirillss.relics.items.relics.base.IRelicItem;

/** The config of one relic: made from the relic it configures. */
public class RelicConfigData {
    private final IRelicItem relic;

    public RelicConfigData(IRelicItem relic) {
        this.relic = relic;
    }

    // host: the relic this config was made for.
    public IRelicItem getRelic() {
        return relic;
    }
}
