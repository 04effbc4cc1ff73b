// Stand-in for Epic Fight (not served here): only the members this mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Mob;

/** Epic Fight's data of a mob: its faction. */
public abstract class MobPatch<T extends Mob> extends LivingEntityPatch<T> {
    private final Factions faction;

    protected MobPatch(Factions faction) {
        this.faction = faction;
    }

    @Override
    public void onConstructed(T entity) {
        super.onConstructed(entity);
        if (!entity.m_9236_().f_46443_) {
            initAI();
        }
    }

    /** Sets up the mob's Epic Fight AI goals (on the server, when the patch is made). */
    protected void initAI() {
    }
}
