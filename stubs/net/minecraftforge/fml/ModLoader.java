// Stand-in for Forge 1.20.1 (not served here): only the members this mod calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.LootModifierManager;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.GameData;

/**
 * Loads the mod as Forge does, for the host: finds the {@code @Mod} class (its class files are
 * scanned for the annotation, so no class is initialised early), constructs it with a fresh mod
 * bus, registers each {@code @Mod.EventBusSubscriber} class of this side on its bus, then posts the
 * registry events, the entity attribute event, loads the configs (ModConfigEvent.Loading), posts
 * FMLCommonSetupEvent and FMLClientSetupEvent (running their queued work after each) and lets the
 * client post its registration events.
 */
public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static Object loaded;

    private ModLoader() {
    }

    // host: loads the one mod on the class path (once; later calls return the same instance).
    // configDir: where the config files are read and written (null keeps them in memory only).
    public static synchronized Object loadMod(Path configDir) {
        if (loaded != null) return loaded;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) classLoader = ModLoader.class.getClassLoader();

        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : scan(classLoader)) {
            Class<?> c;
            try {
                c = Class.forName(name, false, classLoader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (c.isAnnotationPresent(Mod.class)) mods.add(c);
            if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) subscribers.add(c);
        }
        if (mods.size() != 1) throw new IllegalStateException("expected one @Mod class on the class path, found " + mods);
        Class<?> modClass = mods.get(0);
        String modId = modClass.getAnnotation(Mod.class).value();

        ModList.get().setLoaded(modId, true);
        ModLoadingContext context = ModLoadingContext.get();
        IEventBus modBus = new EventBus();
        context.modId = modId;
        context.modBus = modBus;

        // Construct the mod (its constructor does its own wiring on the mod bus).
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            loaded = constructor.newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass, e);
        }

        // The self-registering handler classes of this side, on their bus.
        for (Class<?> c : subscribers) {
            Mod.EventBusSubscriber info = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (!Arrays.asList(info.value()).contains(FMLEnvironment.dist)) continue;
            if (!info.modid().isEmpty() && !info.modid().equals(modId)) continue;
            (info.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }

        GameData.postRegisterEvents(modBus);
        modBus.post(new EntityAttributeCreationEvent(ForgeHooks.attributesForLoader()));

        // Every config loads here, SERVER ones too; Forge loads SERVER configs only when a world's
        // server starts.
        for (ModConfig config : context.configs) {
            if (configDir != null) config.getSpec().load(configDir.resolve(config.getFileName()));
            modBus.post(new ModConfigEvent.Loading(config));
        }

        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        // Handlers run on the calling thread here; Forge runs setup handlers on parallel worker
        // threads.
        modBus.post(common);
        common.runEnqueuedWork();

        // Posted on every side here; Forge posts it only on the client, and
        // FMLDedicatedServerSetupEvent on a dedicated server.
        FMLClientSetupEvent client = new FMLClientSetupEvent();
        modBus.post(client);
        client.runEnqueuedWork();
        postClientRegistration(classLoader, modBus);

        LootModifierManager.load(classLoader);
        return loaded;
    }

    /** The CLIENT area's hook for its registration events, when it is there. */
    private static void postClientRegistration(ClassLoader classLoader, IEventBus modBus) {
        Class<?> hook;
        try {
            hook = Class.forName("net.minecraftforge.client.loading.ClientModLoader", true, classLoader);
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            hook.getMethod("postRegistrationEvents", IEventBus.class).invoke(null, modBus);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Names of the classes whose class file mentions @Mod or @Mod.EventBusSubscriber, under each
     * root that holds a META-INF/mods.toml (a mod), or else under each class path entry.
     */
    private static TreeSet<String> scan(ClassLoader classLoader) {
        Map<String, Path> roots = new LinkedHashMap<>();
        try {
            Enumeration<URL> tomls = classLoader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Path jar = Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                    roots.put(jar.toString(), jar);
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    roots.put(root.toString(), root);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (roots.isEmpty()) {
            for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
                if (!entry.isEmpty()) roots.put(entry, Paths.get(entry));
            }
        }
        TreeSet<String> found = new TreeSet<>();
        for (Path root : roots.values()) {
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            if (mentionsMod(Files.readAllBytes(file))) {
                                found.add(className(root.relativize(file).toString().replace(java.io.File.separatorChar, '/')));
                            }
                        }
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                            if (!entry.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (mentionsMod(in.readAllBytes())) found.add(className(entry.getName()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean mentionsMod(byte[] classFile) {
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return text.contains(MOD) || text.contains(SUBSCRIBER);
    }
}
