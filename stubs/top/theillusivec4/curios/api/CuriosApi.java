// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.ItemizedCurioCapability;

/**
 * Entry point of the Curios stand-in. Every living entity has a curio inventory; its slots are
 * made lazily, a slot type (identifier) and index the first time a stack is put there. The slots
 * are kept by the entity's UUID, so the server entity and its client mirror see the same curios.
 * Worn ICurioItem stacks are ticked (curioTick through ItemizedCurioCapability) on each
 * LivingTickEvent of their wearer; the listener is registered on MinecraftForge.EVENT_BUS when
 * this class is first used, which is before any entity can wear a curio.
 */
public final class CuriosApi {
    private static final Map<UUID, Map<String, List<ItemStack>>> SLOTS = new ConcurrentHashMap<>();

    static {
        MinecraftForge.EVENT_BUS.register(Ticker.class);
    }

    private CuriosApi() {
    }

    /** The entity's curio inventory (none for a null entity). */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        if (livingEntity == null) return LazyOptional.empty();
        return LazyOptional.of(() -> new Inventory(livingEntity));
    }

    /** The slots of an entity, by identifier, or null when it never wore anything. */
    private static Map<String, List<ItemStack>> slotsOf(LivingEntity entity) {
        return SLOTS.get(entity.m_20148_());
    }

    /** A view of an entity's slots; the SlotContexts it makes name that entity. */
    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;

        private Inventory(LivingEntity entity) {
            this.entity = entity;
        }

        private List<SlotResult> find(Predicate<ItemStack> filter, boolean firstOnly) {
            List<SlotResult> results = new ArrayList<>();
            Map<String, List<ItemStack>> slots = slotsOf(entity);
            if (slots == null) return results;
            synchronized (slots) {
                for (Map.Entry<String, List<ItemStack>> type : slots.entrySet()) {
                    List<ItemStack> stacks = type.getValue();
                    for (int index = 0; index < stacks.size(); index++) {
                        ItemStack stack = stacks.get(index);
                        if (!stack.m_41619_() && filter.test(stack)) {
                            results.add(new SlotResult(new SlotContext(type.getKey(), entity, index, true), stack));
                            if (firstOnly) return results;
                        }
                    }
                }
            }
            return results;
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Item item) {
            return findFirstCurio(stack -> stack.m_41720_() == item);
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            return find(filter, true).stream().findFirst();
        }

        @Override
        public List<SlotResult> findCurios(Item item) {
            return findCurios(stack -> stack.m_41720_() == item);
        }

        @Override
        public List<SlotResult> findCurios(Predicate<ItemStack> filter) {
            return find(filter, false);
        }

        @Override
        public void setEquippedCurio(String identifier, int index, ItemStack stack) {
            if (identifier == null || index < 0) return;
            ItemStack to = stack == null ? ItemStack.f_41583_ : stack;
            Map<String, List<ItemStack>> slots = SLOTS.computeIfAbsent(entity.m_20148_(),
                    id -> Collections.synchronizedMap(new LinkedHashMap<>()));
            ItemStack from;
            synchronized (slots) {
                List<ItemStack> stacks = slots.computeIfAbsent(identifier, id -> new ArrayList<>());
                while (stacks.size() <= index) {
                    stacks.add(ItemStack.f_41583_);
                }
                from = stacks.set(index, to);
            }
            if (from == to) return;
            if (!from.m_41619_()) MinecraftForge.EVENT_BUS.post(new CurioUnequipEvent(entity, from));
            if (!to.m_41619_()) MinecraftForge.EVENT_BUS.post(new CurioEquipEvent(entity, to));
            MinecraftForge.EVENT_BUS.post(new CurioChangeEvent(entity, from, to));
        }
    }

    /** Ticks the worn curios of each living entity that has any. */
    private static final class Ticker {
        @SubscribeEvent
        public static void onLivingTick(LivingEvent.LivingTickEvent event) {
            LivingEntity entity = event.getEntity();
            if (entity == null) return;
            Map<String, List<ItemStack>> slots = slotsOf(entity);
            if (slots == null) return;
            List<SlotResult> worn = new ArrayList<>();
            synchronized (slots) {
                slots.forEach((identifier, stacks) -> {
                    for (int index = 0; index < stacks.size(); index++) {
                        worn.add(new SlotResult(new SlotContext(identifier, entity, index, true), stacks.get(index)));
                    }
                });
            }
            for (SlotResult result : worn) {
                ItemStack stack = result.stack();
                if (!stack.m_41619_() && stack.m_41720_() instanceof ICurioItem curio) {
                    new ItemizedCurioCapability(curio, stack).curioTick(result.slotContext());
                }
            }
        }

        /** The curios belong to the entities of the stopped world, so they go with it. */
        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            SLOTS.clear();
        }
    }
}
