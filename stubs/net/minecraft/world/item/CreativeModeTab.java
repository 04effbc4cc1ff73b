// Stand-in for Minecraft 1.20.1 (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: title, icon and the generator that lists its items. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    /** Forge: a new builder. */
    public static Builder builder() {
        return new Builder();
    }

    // host: the title, for tests.
    public Component title() {
        return title;
    }

    // host: the icon, for tests.
    public ItemStack icon() {
        return icon == null ? ItemStack.f_41583_ : icon.get();
    }

    // host: the stacks the tab lists, by running its generator.
    public List<ItemStack> displayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Runs the generator again on each call with empty parameters, unlike Minecraft, which
        // fills a tab once from feature flags and permissions.
        if (generator != null) generator.m_257865_(new ItemDisplayParameters(), item -> items.add(new ItemStack(item)));
        return items;
    }

    /** Builds a tab. */
    public static class Builder {
        private Component title;
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator generator;

        public Builder m_257941_(Component title) { this.title = title; return this; } // title
        public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; } // icon
        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; } // displayItems
        public CreativeModeTab m_257652_() { return new CreativeModeTab(title, icon, generator); } // build
    }

    /** Fills a tab. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output output); // accept
    }

    /** What the generator may look at (feature flags, permissions): nothing here. */
    public static class ItemDisplayParameters {
        ItemDisplayParameters() {
        }
    }

    /** Receives the listed items. */
    @FunctionalInterface
    public interface Output {
        void m_246326_(ItemLike item); // accept
    }
}
