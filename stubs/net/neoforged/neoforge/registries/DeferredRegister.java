// Stand-in for NeoForge's DeferredRegister: entries made and registered when the mod bus posts
// the RegisterEvent of their registry.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

/**
 * Holders made by add are filled when the matching RegisterEvent fires.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modId;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> key, String modId) {
        this.key = key;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modId) {
        return new DeferredRegister<>(key, modId);
    }

    public static Blocks createBlocks(String modId) { return new Blocks(modId); }

    public static Items createItems(String modId) { return new Items(modId); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return add(name, supplier, DeferredHolder::new);
    }

    protected <I extends T, H extends DeferredHolder<T, I>> H add(String name, Supplier<? extends I> supplier,
            Function<ResourceLocation, H> holder) {
        H h = holder.apply(ResourceLocation.fromNamespaceAndPath(modId, name));
        // No check for duplicate names or registering after the event, both of which throw in
        // NeoForge.
        entries.put(h, supplier);
        return h;
    }

    @SuppressWarnings("unchecked")
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey() != key) return;
            Registry<T> registry = (Registry<T>) event.getRegistry();
            entries.forEach((h, s) -> ((DeferredHolder<T, T>) h).value = registry.register(h.getId(), s.get()));
        });
    }

    public static class Blocks extends DeferredRegister<Block> {
        Blocks(String modId) { super(Registries.BLOCK, modId); }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return add(name, supplier, DeferredBlock::new);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String modId) { super(Registries.ITEM, modId); }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return add(name, supplier, DeferredItem::new);
        }
    }
}
