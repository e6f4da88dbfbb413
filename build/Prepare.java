/*
 * Unpacks the AARs and generates the R sources in one pass, and skips the pass when nothing has
 * changed. main builds a key from the arguments, the AAR lists and the path, modification time and
 * size of every file under the build script, manifest, res and assets. It returns early when that
 * key matches the one saved last time and the outputs still exist. Otherwise it clears the work
 * and generated folders, unpacks each AAR, runs aapt with the collected res folders, and after
 * aapt succeeds passes aapt's symbol table to writeLibraryR. The key is written last, so a failed
 * run is redone next time.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (maven-antrun-plugin, generate-sources). Maven puts no AAR on a class path, so this
 * unpacks each AAR that maven-dependency-plugin listed (classes.jar and libs/*.jar into
 * target/classes, test-only AARs into target/test-classes), copies the library res with the
 * rewrites Debian's aapt v1 needs, runs aapt once (app res first) and writes the app R class
 * (aapt -J) and each library package's R class (names from the AAR's R.txt, ids from aapt's).
 * Arguments: project dir, target dir, aapt command, framework-res.apk.
 */
public class Prepare {
    /**
     * Group 1 is the API level after -v; for example values-v31 gives 31 and is skipped in unpack,
     * while values-night-v8 gives 8 and is kept.
     */
    static final Pattern SKIP_DIR = Pattern.compile(".*-v(\\d+)(-.*)?"); // res folders for API > 29

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets"), gen = target.resolve("generated-sources/r");
        Path work = target.resolve("aar"), apk = target.resolve("resources.ap_"), keyFile = target.resolve("prepare.key");
        List<Path> main = aars(target.resolve("aars-main.txt")), test = aars(target.resolve("aars-test.txt"));
        // An AAR on both lists is unpacked only as a main dependency, so its jars go to classes
        // and its res and R.txt are used.
        test.removeAll(main);

        // Any change in the arguments, the AAR sets or a stamped file's path, time or size gives a
        // different key.
        String key = String.join("\n", args) + main + test + stamp(base.resolve("build/Prepare.java"))
                + stamp(manifest) + stamp(res) + stamp(assets);
        // The classes/androidx check makes a cleaned target/classes force a rerun even when the
        // key file is still there.
        if (Files.exists(apk) && Files.isDirectory(target.resolve("classes/androidx")) && Files.exists(keyFile)
                && Files.readString(keyFile).equals(key)) return; // up to date

        // Clearing both folders stops files from AARs that are no longer listed from reaching aapt
        // or the compiler.
        delete(work);
        delete(gen);
        // LinkedHashMap keeps AAR order; a later AAR with the same package replaces the R.txt but
        // keeps the first position.
        Map<String, Path> rTxt = new LinkedHashMap<>(); // library package -> its R.txt
        List<Path> libRes = new ArrayList<>();
        for (Path aar : main) unpack(aar, work, target.resolve("classes"), rTxt, libRes);
        // Passing null for rTxt and libRes makes unpack extract only the jars of test AARs.
        for (Path aar : test) unpack(aar, work, target.resolve("test-classes"), null, null);

        // Each -S after the first is an aapt overlay, and --auto-add-overlay lets overlays add new
        // resources. --output-text-symbols writes target/R.txt, which writeLibraryR reads.
        List<String> cmd = new ArrayList<>(List.of(args[2], "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[3], "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", target.toString()));
        if (nonEmpty(res)) cmd.addAll(List.of("-S", res.toString()));
        for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
        if (nonEmpty(assets)) cmd.addAll(List.of("-A", assets.toString()));
        Files.createDirectories(gen);
        // Merging stderr into stdout lets one full read drain the process before waitFor, so no
        // pipe fills and blocks aapt.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed");
        }
        // On success only lines that name the app res path are printed, so library res warnings
        // stay hidden.
        out.lines().filter(l -> l.contains(res.toString())).forEach(System.out::println); // app res warnings

        // The app's own package is passed so writeLibraryR skips it, because aapt -J already wrote
        // that R.java.
        writeLibraryR(target.resolve("R.txt"), rTxt, manifestPackage(Files.readString(manifest)), gen);
        Files.writeString(keyFile, key);
    }

    /**
     * The list is joined with the path separator, for example "a.aar:b.aar" on Unix. A missing or
     * blank file gives an empty mutable list, which main's removeAll needs.
     */
    static List<Path> aars(Path list) throws IOException {
        String s = Files.exists(list) ? Files.readString(list).trim() : "";
        return s.isEmpty() ? new ArrayList<>()
                : Arrays.stream(s.split(File.pathSeparator)).map(Path::of).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Sorting makes the stamp independent of walk order; a missing path adds nothing to the key.
     */
    static String stamp(Path p) throws IOException {
        if (!Files.exists(p)) return "";
        try (Stream<Path> s = Files.walk(p)) {
            return s.map(f -> f + ":" + f.toFile().lastModified() + ":" + f.toFile().length()).sorted().collect(Collectors.joining(","));
        }
    }

    static boolean nonEmpty(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.list(dir)) { return s.findAny().isPresent(); }
    }

    /**
     * Reversing the sorted walk puts each child before its parent (a/b before a), so every
     * directory is empty when deleted.
     */
    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    /** Unpacks one AAR: its jars into classes, its res (rewritten) and R.txt into work. */
    static void unpack(Path aar, Path work, Path classes, Map<String, Path> rTxt, List<Path> libRes) throws IOException {
        // For example, libs/foo.aar unpacks under work/foo.
        Path dir = work.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        Map<String, String> macros = new HashMap<>();
        List<String[]> xml = new ArrayList<>(); // res XML files: {path, text}, rewritten after all macros are known
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                    extractJar(zip.getInputStream(e), classes);
                } else if (name.equals("AndroidManifest.xml")) {
                    pkg = manifestPackage(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                } else if (name.equals("R.txt") && rTxt != null) {
                    Files.createDirectories(dir);
                    Files.copy(zip.getInputStream(e), dir.resolve("R.txt"), StandardCopyOption.REPLACE_EXISTING);
                } else if (name.startsWith("res/") && libRes != null) {
                    // The second path segment is the res folder: res/values-v31/x.xml gives
                    // values-v31, and 31 > 29 skips the entry.
                    Matcher v = SKIP_DIR.matcher(name.split("/")[1]);
                    if (v.matches() && Integer.parseInt(v.group(1)) > 29) continue;
                    Path to = dir.resolve(name);
                    Files.createDirectories(to.getParent());
                    if (name.endsWith(".xml")) {
                        String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        // Only macros whose body contains no '<' are collected.
                        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(text);
                        while (m.find()) macros.put(m.group(1), m.group(2));
                        xml.add(new String[] {to.toString(), text});
                    } else {
                        Files.copy(zip.getInputStream(e), to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        for (String[] f : xml) Files.writeString(Path.of(f[0]), rewrite(f[0], f[1], macros));
        // Only an AAR with both a manifest package and an R.txt gets a library R class.
        if (rTxt != null && pkg != null && Files.exists(dir.resolve("R.txt"))) rTxt.put(pkg, dir.resolve("R.txt"));
        if (libRes != null && Files.isDirectory(dir.resolve("res"))) libRes.add(dir.resolve("res"));
    }

    /** The rewrites library res needs for aapt v1 with the API 29 framework. */
    static String rewrite(String path, String s, Map<String, String> macros) {
        // Macro definitions are removed and each @macro/name is replaced by its text; a macro m
        // with body @string/x turns @macro/m into @string/x.
        s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        for (Map.Entry<String, String> m : macros.entrySet()) s = s.replace("@macro/" + m.getKey(), m.getValue());
        // The required whitespace after <id keeps tags such as <ids untouched; <id name="a"/>
        // becomes <item type="id" name="a"/>.
        s = s.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
        // Drops the format attribute from android: attrs, whether it comes before or after the
        // name.
        s = s.replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1").replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
        // A dimen ending in % becomes a fraction item: <dimen name="w">50%</dimen> turns into
        // <item name="w" type="dimen" format="fraction">50%</item>.
        s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // Folders such as layout and layout-land turn @id/ into @+id/, so aapt creates ids that no
        // values file declares.
        if (Path.of(path).getParent().getFileName().toString().startsWith("layout")) s = s.replace("=\"@id/", "=\"@+id/");
        return s;
    }

    static void extractJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Files.copy stops at the end of the current entry, because ZipInputStream reports end of
        // stream at each entry boundary.
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.endsWith("module-info.class")) continue;
            Path to = classes.resolve(name);
            Files.createDirectories(to.getParent());
            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String manifestPackage(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // Returns the first package attribute, or null; unpack then does not register that AAR's
        // R.txt.
        return m.find() ? m.group(1) : null;
    }

    /** Writes R.java for each library package: the names its R.txt lists, with aapt's ids. */
    static void writeLibraryR(Path symbols, Map<String, Path> rTxt, String appPackage, Path gen) throws IOException {
        Map<String, String> ids = new HashMap<>(); // "type name" -> value
        for (String line : Files.readAllLines(symbols)) {
            // An aapt R.txt line reads "int string app_name 0x7f0b0001". The limit of 4 keeps a
            // styleable value such as "{ 0x1, 0x2 }" whole as field 3.
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        for (Map.Entry<String, Path> lib : rTxt.entrySet()) {
            if (lib.getKey().equals(appPackage)) continue;
            // TreeMap writes the nested type classes sorted by name.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] f = line.split(" ", 4);
                // Short lines and names that aapt's table lacks are left out of the library R.
                if (f.length < 4 || !ids.containsKey(f[1] + " " + f[2])) continue;
                String value = ids.get(f[1] + " " + f[2]);
                // Type and name come from the library's R.txt and the value from aapt's, so
                // library code uses the app's ids. An int[] value is re-braced as a Java array
                // initializer.
                types.computeIfAbsent(f[1], t -> new StringBuilder()).append("    public static final ").append(f[0])
                        .append(' ').append(f[2]).append(" = ").append(f[0].equals("int[]") ? "{" + value.replaceAll("[{}]", "") + "}" : value)
                        .append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            // For example, package androidx.core is written to gen/androidx/core/R.java.
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }
}
