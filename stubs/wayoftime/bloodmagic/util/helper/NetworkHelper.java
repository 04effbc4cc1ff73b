// Stand-in for Blood Magic (not served here): only the members this mod calls.
package wayoftime.bloodmagic.util.helper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

import wayoftime.bloodmagic.core.data.Binding;
import wayoftime.bloodmagic.core.data.SoulNetwork;

/** Finds the soul network of a player; one network per owner UUID, created empty on first use. */
public class NetworkHelper {
    /**
     * Networks live only in this static map for the life of the process, unlike Blood Magic, which
     * keeps them in world save data.
     */
    private static final Map<UUID, SoulNetwork> NETWORKS = new ConcurrentHashMap<>();

    public static SoulNetwork getSoulNetwork(Player player) {
        return getSoulNetwork(player.m_20148_());
    }

    public static SoulNetwork getSoulNetwork(Binding binding) {
        return getSoulNetwork(binding.getOwnerId());
    }

    private static SoulNetwork getSoulNetwork(UUID id) {
        return NETWORKS.computeIfAbsent(id, key -> new SoulNetwork());
    }
}
