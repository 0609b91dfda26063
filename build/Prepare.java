/*
 * Everything runs from main in one pass, and the order matters: library resources are patched
 * before aapt reads them, and aapt must finish before its R.txt exists for writeR. Folders under
 * target tie the steps together: aars/all holds every AAR and aars/main marks the main-code ones,
 * aar keeps the unpacked copies, aapt receives the app's symbol table, and generated-sources/r
 * receives every R source. Class files pass through unzip and, when they name support-library
 * types, through jetify before they land on disk.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper (JDK only), run by Maven in generate-sources. It does the part of the Android build
 * that Maven lacks: unpacks the AARs that maven-dependency-plugin copied, puts their classes on the
 * class path, compiles the app's and the libraries' resources with aapt, writes each library's R
 * class with the app's ids, and writes Robolectric's test config.
 * Arguments: the project folder, aapt's framework-res.apk.
 */
public class Prepare {
    /**
     * Package whose R aapt itself writes from the app manifest; writeR skips it, and the
     * Robolectric config names it as the custom package.
     */
    static final String APP_PACKAGE = "app.qr.qrcode.qrscanner";
    /** The support-library classes that multipicker names, and their AndroidX names (jetifier's mapping). */
    static final String[][] JETIFY = {
            {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/content/FileProvider", "androidx/core/content/FileProvider"},
    };

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar");
        // Only membership is used: an AAR counts as main code when a file of the same name is also
        // in aars/main; a missing folder yields an empty set.
        Set<String> mainAars = names(target.resolve("aars/main"));
        List<Path> resDirs = new ArrayList<>();
        Map<String, List<Path>> libraries = new TreeMap<>();
        for (String name : names(target.resolve("aars/all"))) {
            boolean main = mainAars.contains(name);
            // Example: core-1.0.aar unpacks to target/aar/core-1.0; an existing folder is reused,
            // so a rerun never unzips that AAR again.
            Path dir = unpacked.resolve(name.replaceAll("\\.aar$", ""));
            if (!Files.isDirectory(dir)) {
                unzip(target.resolve("aars/all").resolve(name), dir, null);
            }
            // Main AARs feed the app's class folder, all others only the test classes.
            Path classes = target.resolve(main ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            // Jars in the AAR's libs folder join classes.jar; a jar that is absent is passed over
            // by the exists check below.
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) {
                    // Keeps every entry outside META-INF plus META-INF/services, so ServiceLoader
                    // registrations survive while manifests and signature files are dropped.
                    unzip(jar, classes, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/"));
                }
            }
            Path res = dir.resolve("res");
            // Only main AARs contribute resources and R classes; test-only AARs give just their
            // classes.
            if (main && Files.isDirectory(res)) {
                // Patching runs on every build but changes nothing the second time, since each
                // rewrite removes what it matches.
                patchResources(res);
                resDirs.add(res);
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // An AAR with no package in its manifest, or with no R.txt, adds resources but
                // gets no R class; AARs sharing a package have their R.txt files merged into one
                // list.
                if (pkg != null && Files.exists(dir.resolve("R.txt"))) {
                    libraries.computeIfAbsent(pkg, k -> new ArrayList<>()).add(dir.resolve("R.txt"));
                }
            }
        }

        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("aapt");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -m with -J writes the app's R.java under its package folders in gen, -F writes the
        // resource package Robolectric loads, and --output-text-symbols writes the R.txt read
        // below; the app's res folder is passed first, then each library's in sorted AAR order.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors", "-M", manifest.toString(),
                "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(),
                "--min-sdk-version", "21", "--target-sdk-version", "34",
                "--output-text-symbols", symbols.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            command.add("-S");
            command.add(res.toString());
        }
        command.add("-A");
        command.add(base.resolve("src/main/assets").toString());
        // The command is also saved as one space-joined line in target/aapt-command.txt.
        Files.write(target.resolve("aapt-command.txt"), String.join(" ", command).getBytes(StandardCharsets.UTF_8));
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build before
        // any R source or config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Map<String, String> ids = new HashMap<>();
        // Indexes each symbol line by its type and name. Example: int string app_name 0x7f010000
        // is stored under "string app_name" with the whole line as its value; for a styleable the
        // fourth part is the whole { ... } list.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            ids.put(parts[1] + " " + parts[2], line);
        }
        // aapt already wrote the app's R, so a library that declares the app's package would
        // otherwise overwrite it.
        libraries.remove(APP_PACKAGE);
        for (Map.Entry<String, List<Path>> library : libraries.entrySet()) {
            writeR(library.getValue(), library.getKey(), ids, gen);
        }

        // Robolectric reads this file from the test class path; it points at the app's own
        // src/main manifest and assets and at the package aapt just built.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties properties = new Properties();
        properties.setProperty("android_merged_manifest", manifest.toString());
        properties.setProperty("android_resource_apk", apk.toString());
        properties.setProperty("android_merged_assets", base.resolve("src/main/assets").toString());
        properties.setProperty("android_custom_package", APP_PACKAGE);
        try (OutputStream out = Files.newOutputStream(config)) {
            properties.store(out, null);
        }
    }

    /**
     * Returns the file names sorted, and that order sets both the unpack order and the order of
     * the -S folders given to aapt.
     */
    static Set<String> names(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new TreeSet<>();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * A null keep filter keeps every entry; directories and module-info.class are always skipped,
     * and parent folders are created for each file.
     */
    static void unzip(Path zip, Path to, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || (keep != null && !keep.test(n)) || n.endsWith("module-info.class")) {
                    continue;
                }
                Path out = to.resolve(n).normalize();
                Files.createDirectories(out.getParent());
                byte[] bytes = readAll(in);
                // ISO-8859-1 maps each byte to one char, so this finds the support-library name in
                // the raw class bytes without parsing them; only matching class files go through
                // jetify.
                if (n.endsWith(".class") && new String(bytes, StandardCharsets.ISO_8859_1).contains("android/support/v4/")) {
                    bytes = jetify(bytes);
                }
                Files.write(out, bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies what remains of the stream; with a ZipInputStream that is only the current
        // entry's data.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Renames support-library classes to AndroidX in a class file's constant pool, as jetifier does. */
    static byte[] jetify(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // Copies the magic number, then the minor and major version, unchanged.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Constant-pool slots start at 1, and the count is one past the last slot; each branch
        // copies exactly one entry, which keeps the stream aligned for the rest of the file.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            // Tag 1 is a modified-UTF-8 string, which readUTF and writeUTF read and write with the
            // same length prefix; only these strings are renamed.
            if (tag == 1) {
                String s = in.readUTF();
                for (String[] m : JETIFY) {
                    s = s.replace(m[0], m[1]);
                }
                out.writeUTF(s);
            } else if (tag == 5 || tag == 6) {
                // Long and double entries fill two slots, so the index also skips the next one.
                out.writeLong(in.readLong());
                i++;
            } else if (tag == 15) {
                // Method handle: one kind byte, then one two-byte index.
                out.writeByte(in.readUnsignedByte());
                out.writeShort(in.readUnsignedShort());
            } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20) {
                // Class, string, method type, module and package entries hold a single two-byte
                // index.
                out.writeShort(in.readUnsignedShort());
            } else {
                // The remaining tags (integer, float, field, method and interface method refs,
                // name-and-type, dynamic, invoke-dynamic) hold four bytes.
                out.writeInt(in.readInt());
            }
        }
        // Everything after the pool refers to it by index only, so it is copied as is; string
        // lengths may change, but no index does.
        out.write(readAll(in));
        return buffer.toByteArray();
    }

    /** aapt v1 rejects a format on an attribute of the android namespace and forward @id references. */
    static void patchResources(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String xml = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                // Example: <attr format="color" name="android:textColor" becomes <attr
                // name="android:textColor", and <id name="x"/> becomes <item type="id" name="x"/>.
                String fixed = xml.replaceAll("<attr format=\"[a-z|]+\" name=\"android:", "<attr name=\"android:")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // In folders such as layout and layout-land, every @id/ reference becomes @+id/,
                // which declares the id where it is used.
                if (p.getParent().getFileName().toString().startsWith("layout")) {
                    fixed = fixed.replaceAll("\"@id/", "\"@+id/");
                }
                // Files with nothing to change are left untouched on disk.
                if (!fixed.equals(xml)) {
                    Files.write(p, fixed.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." found anywhere in the manifest text, or null when there is
        // none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** Writes a library's R class: its own names, with the ids aapt gave them in the app. */
    static void writeR(List<Path> rTxts, String pkg, Map<String, String> ids, Path gen) throws IOException {
        // The TreeMap keeps the nested classes sorted by resource type; seen drops a type and name
        // pair met again in a later R.txt of the same package.
        Map<String, StringBuilder> types = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        List<String> lines = new ArrayList<>();
        for (Path rTxt : rTxts) {
            lines.addAll(Files.readAllLines(rTxt));
        }
        for (String line : lines) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) {
                continue;
            }
            // A library name that the app's table lacks gets no field, so the R class holds only
            // ids that exist in the built package.
            String app = ids.get(parts[1] + " " + parts[2]);
            if (app == null || !seen.add(parts[1] + " " + parts[2])) {
                continue;
            }
            String[] a = app.split(" ", 4);
            // Type and value come from the app's line. Example: int[] styleable Foo { 0x7f010000,
            // 0x7f010001 } becomes public static int[] Foo = {0x7f010000, 0x7f010001};
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    public static ").append(a[0]).append(' ').append(a[2]).append(" = ")
                    .append(a[3].replace("{ ", "{").replace(" }", "}")).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            src.append("  public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("  }\n");
        }
        src.append("}\n");
        // Example: package com.example.lib is written to gen/com/example/lib/R.java, next to the
        // app's R from aapt.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.write(out, src.toString().getBytes(StandardCharsets.UTF_8));
    }
}
