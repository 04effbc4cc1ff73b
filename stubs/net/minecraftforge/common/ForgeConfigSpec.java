// Stand-in for Forge 1.20.1's ForgeConfigSpec (not served here): only the members this mod calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A built set of config values, each under its dotted path ("section.key"). */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Binds the spec to its config file (done by the mod loader for each registered config):
     * values present in the file are read (a value that does not parse or is out of range keeps its
     * default), then the file is written back with every value.
     */
    // host: called by the mod loader (ModLoader) for each registered config.
    public void load(Path configFile) {
        this.file = configFile;
        if (Files.exists(configFile)) {
            try {
                read(Files.readAllLines(configFile, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        save();
    }

    /** Writes the current values to the config file (nothing to do before the spec is bound to one). */
    public void save() {
        if (file == null) return;
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, write(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** TOML as Forge writes it: top-level values, then a [section] table per section, comments as # lines. */
    private String write() {
        Map<String, List<ConfigValue<?>>> bySection = new java.util.LinkedHashMap<>();
        bySection.put("", new ArrayList<>());
        for (ConfigValue<?> value : values) {
            int dot = value.path.lastIndexOf('.');
            bySection.computeIfAbsent(dot < 0 ? "" : value.path.substring(0, dot), k -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        bySection.forEach((section, sectionValues) -> {
            if (sectionValues.isEmpty()) return;
            String indent = section.isEmpty() ? "" : "\t";
            if (!section.isEmpty()) out.append('\n').append('[').append(section).append("]\n");
            for (ConfigValue<?> value : sectionValues) {
                for (String line : value.comment) out.append(indent).append("#").append(line).append('\n');
                out.append(indent).append(value.path.substring(value.path.lastIndexOf('.') + 1))
                        .append(" = ").append(value.value).append('\n');
            }
        });
        return out.toString();
    }

    private void read(List<String> lines) {
        Map<String, String> raw = new HashMap<>();
        String section = "";
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            if (t.startsWith("[") && t.endsWith("]")) {
                section = t.substring(1, t.length() - 1).trim();
                continue;
            }
            int eq = t.indexOf('=');
            if (eq < 0) continue;
            String key = t.substring(0, eq).trim();
            // A trailing # comment stays in the value text here, so that value falls back to its
            // default; Forge's TOML reader strips it.
            raw.put(section.isEmpty() ? key : section + "." + key, t.substring(eq + 1).trim());
        }
        for (ConfigValue<?> value : values) {
            String text = raw.get(value.path);
            if (text != null) value.parse(text);
        }
    }

    /** Collects values while sections are pushed and popped; comments are kept with each value. */
    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalArgumentException("pop without a matching push");
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(pathOf(key), comment, defaultValue));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(key), comment, defaultValue, min, max));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(key), comment, defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("unclosed section " + path);
            return new ForgeConfigSpec(values);
        }

        private String pathOf(String key) {
            return path.isEmpty() ? key : String.join(".", path) + "." + key;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    /** One value: its default until set. */
    public static class ConfigValue<T> {
        final String path;
        final String[] comment;
        final T defaultValue;
        T value;

        ConfigValue(String path, String[] comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Takes a value read from the file; one that does not parse or fit keeps the default. */
        void parse(String text) {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String[] comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        void parse(String text) {
            value = text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : defaultValue;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        final double min;
        final double max;

        DoubleValue(String path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        void parse(String text) {
            try {
                double d = Double.parseDouble(text);
                value = d >= min && d <= max ? d : defaultValue;
            } catch (NumberFormatException e) {
                value = defaultValue;
            }
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        final int min;
        final int max;

        IntValue(String path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        void parse(String text) {
            try {
                int i = Integer.parseInt(text);
                value = i >= min && i <= max ? i : defaultValue;
            } catch (NumberFormatException e) {
                value = defaultValue;
            }
        }
    }
}
