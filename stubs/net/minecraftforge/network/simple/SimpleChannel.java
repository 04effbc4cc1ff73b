// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel as a loopback: a message sent to a target that includes the local client is
 * encoded into a FriendlyByteBuf, decoded again and handed to its handler with a client-side
 * context (handlers registered with consumerMainThread run on the client's next tick).
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    // host: made by NetworkRegistry.newSimpleChannel.
    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Registration<M>(Class<M> type, int id, NetworkDirection direction,
                                   BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    // host: the number of message types registered on the channel.
    public int messageCount() {
        synchronized (byType) {
            return byType.size();
        }
    }

    /** Sends a message; the local client receives it when the target includes its player. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        Registration<MSG> registration = registration(message);
        if (registration.direction() != NetworkDirection.PLAY_TO_CLIENT) {
            throw new IllegalArgumentException(message.getClass().getName() + " is not a clientbound message");
        }
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null || !target.includes(local.source())) return;
        deliver(registration, message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
    }

    @SuppressWarnings("unchecked")
    private <MSG> Registration<MSG> registration(MSG message) {
        Registration<?> registration;
        synchronized (byType) {
            registration = byType.get(message.getClass());
        }
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        return (Registration<MSG>) registration;
    }

    /** Encodes, decodes the copy that "arrived" and hands it to the handler. */
    private static <MSG> void deliver(Registration<MSG> registration, MSG message, NetworkEvent.Context context) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registration.encoder().accept(message, buf);
        MSG received = registration.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Message " + registration.type().getSimpleName() + " left "
                    + buf.readableBytes() + " bytes unread");
        }
        // The consumer runs on the sending thread here; Forge calls it on the receiving side's
        // network thread.
        registration.consumer().accept(received, () -> context);
    }

    private <M> void add(Registration<M> registration) {
        synchronized (byType) {
            if (byId.containsKey(registration.id())) {
                throw new IllegalStateException("Duplicate message id " + registration.id() + " on " + name);
            }
            byType.put(registration.type(), registration);
            byId.put(registration.id(), registration);
        }
    }

    /** Builds the registration of one message type. */
    public static class MessageBuilder<MSG> {
        private final SimpleChannel channel;
        private final Class<MSG> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<MSG> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread; the message counts as handled. */
        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.add(new Registration<>(type, id, direction, encoder, decoder, consumer));
        }
    }
}
