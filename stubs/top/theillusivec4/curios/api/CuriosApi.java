// Stand-in for Curios API (not served here): only the members this mod calls.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.event.CurioEquipEvent;
import top.theillusivec4.curios.api.event.CurioUnequipEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.ItemizedCurioCapability;

/**
 * Entry point of the Curios stand-in. Every living entity has a curio inventory holding one slot
 * of each slot type that the data/&lt;namespace&gt;/curios/entities/*.json files on the class path
 * give its entity type (none by default). The slots are kept by the entity's UUID, so the server
 * entity and its client mirror see the same curios.
 * Worn ICurioItem stacks are ticked (curioTick through ItemizedCurioCapability) on each
 * LivingTickEvent of their wearer; the listener is registered on MinecraftForge.EVENT_BUS when
 * this class is first used, which is before any entity can wear a curio.
 */
public final class CuriosApi {
    /**
     * Curios keeps each entity's curios in a capability saved with the entity; this stub keeps
     * them only in memory, by UUID, until the server stops.
     */
    private static final Map<UUID, Map<String, List<ItemStack>>> SLOTS = new ConcurrentHashMap<>();
    private static Map<ResourceLocation, Set<String>> entitySlots;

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

    /** The slot types an entity's type has, read once from the curios/entities data. */
    private static synchronized Set<String> slotTypes(LivingEntity entity) {
        if (entitySlots == null) {
            entitySlots = new HashMap<>();
            try {
                // Curios reads these files as server data on each reload; this stub reads them
                // once from the class path, so datapacks are not seen.
                Enumeration<URL> roots = CuriosApi.class.getClassLoader().getResources("data");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    Path data = "jar".equals(root.getProtocol())
                            ? FileSystems.newFileSystem(root.toURI(), Map.of()).getPath("/data") : Paths.get(root.toURI());
                    try (Stream<Path> files = Files.walk(data, 4)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (file.getNameCount() - data.getNameCount() == 4 && file.toString().endsWith(".json")
                                    && file.getParent().getParent().getFileName().toString().equals("curios")
                                    && file.getParent().getFileName().toString().equals("entities")) {
                                readEntities(file);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return entitySlots.getOrDefault(type, Set.of());
    }

    /** Gives each entity type that the file names ("entities") the slot types it names ("slots"). */
    private static void readEntities(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            for (JsonElement entity : json.getAsJsonArray("entities")) {
                Set<String> slots = entitySlots.computeIfAbsent(new ResourceLocation(entity.getAsString()), id -> new LinkedHashSet<>());
                json.getAsJsonArray("slots").forEach(slot -> slots.add(slot.getAsString()));
            }
        }
    }

    // host: the entity's slot types whose item tag (curios:<identifier>) names the stack's item.
    public static Set<String> slotsFor(ItemStack stack, LivingEntity entity) {
        ResourceLocation item = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        Set<String> slots = new LinkedHashSet<>();
        for (String slot : slotTypes(entity)) {
            if (item != null && TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", slot)).contains(item)) {
                slots.add(slot);
            }
        }
        return slots;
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
                            // visible is always true here; Curios takes it from the slot's render
                            // toggle.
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
            // Only index 0 exists here, one slot per type; in Curios a slot type's size sets how
            // many slots it has.
            if (index != 0 || !slotTypes(entity).contains(identifier)) return;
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
