// Stand-in for Relics (not served here): only the members this mod calls.
package it.hurts.sskirillss.relics.items.relics.base.data.cast;

import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.CastType;
import it.hurts.sskirillss.relics.items.relics.base.data.cast.misc.RelicContainer;

import java.util.List;

/**
 * What makes an ability active: its cast type and the containers (besides the curio slots) it may
 * be cast from.
 */
public record CastData(CastType type, List<RelicContainer> containers) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private CastType type = CastType.INSTANTANEOUS;
        private List<RelicContainer> containers = List.of();

        public Builder type(CastType type) {
            this.type = type;
            return this;
        }

        public Builder container(RelicContainer... containers) {
            this.containers = List.of(containers);
            return this;
        }

        public CastData build() {
            return new CastData(type, containers);
        }
    }
}
