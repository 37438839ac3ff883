// Build step run by maven-antrun: explodes the AARs that Maven copied to target/aar (the
// SmartRefreshLayout ones through Jetifier first), unzips their jars into target/classes, patches
// the aapt2-only idioms that Debian's aapt rejects, runs aapt and writes the R classes.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Static helper methods run the whole step from main in a fixed order: clear the old output,
 * explode each AAR, unzip its jars, patch its resources, run aapt once over every resource folder,
 * then write one R class per library from aapt's symbol table.
 */
public class PrepareAars {
    static final Path TARGET = Path.of("target");

    public static void main(String[] args) throws Exception {
        // All three paths are relative to the working directory, so the step must run from the
        // project root. The exploded AARs and generated sources are wiped each run, while
        // target/classes is kept and added to.
        Path classes = TARGET.resolve("classes"), exploded = TARGET.resolve("aars"), gen = TARGET.resolve("generated-sources/r");
        deleteTree(exploded);
        deleteTree(gen);
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        // The app's manifest and res come first. Each library's res folder is appended with -S in
        // the loop, and -J, --output-text-symbols and -F are added after it, so the command is
        // complete only once the loop ends.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", "src/main/res"));
        Map<String, Path> libraryR = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(TARGET.resolve("aar"))) {
            // Sorting by file name fixes the order of the -S folders and decides which AAR wins
            // when two declare the same package.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // The name is taken before any Jetifier step, so the exploded folder keeps the
            // original AAR name.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            if (name.startsWith("io.github.scwang90")) {
                Path out = TARGET.resolve("jetified").resolve(name + ".aar");
                Files.createDirectories(out.getParent());
                // An output left by an earlier run is removed before Jetifier writes it again.
                Files.deleteIfExists(out);
                // Jetifier rewrites the AAR with its default config into target/jetified. aar then
                // points at that copy, so unzipping, patching and R.txt all use the rewritten
                // content.
                Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                        false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
                        .transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
                aar = out;
            }
            Path dir = exploded.resolve(name);
            unzip(aar, dir);
            // The jars are classes.jar plus every jar under libs. A missing classes.jar is skipped
            // below rather than failing.
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // All jars unzip into one folder, so a class that appears in two jars ends up as
                // the copy from the later jar.
                if (Files.exists(jar)) unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // Resources are patched in place before aapt reads them.
                patchResources(res);
                aapt.add("-S");
                aapt.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // A missing or empty R.txt means the library defines no symbols, so no R class is
            // written for it.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                // The first package attribute in the manifest names the library's R package.
                // putIfAbsent keeps the first AAR in sorted order when a package repeats.
                if (m.find()) libraryR.putIfAbsent(m.group(1), rTxt);
            }
        }
        // -J writes the app's R.java, --output-text-symbols writes the R.txt read just below, and
        // -F writes the packed resources.
        aapt.addAll(List.of("-J", gen.toString(), "--output-text-symbols", gen.toString(), "-F", TARGET.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // inheritIO sends aapt's messages to the build log. Any non-zero exit stops the build
        // before R.txt is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Final values from the app's table; a library symbol that the table lacks is left out.
        Map<String, String[]> table = new HashMap<>();
        // Each R.txt line holds a type, kind, name and value. The limit of 4 keeps a styleable
        // array's spaced value whole. For "int id topbar 0x7f080123" the key is "id topbar", and
        // all four fields are stored.
        for (String line : Files.readAllLines(gen.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) table.put(f[1] + " " + f[2], f);
        }
        for (Map.Entry<String, Path> lib : libraryR.entrySet()) {
            // The app's own package is skipped, so no R class is written for it from a library
            // R.txt.
            if (lib.getKey().equals("com.xuankong.voice")) continue;
            // TreeMap keeps the nested classes in name order, so the output is identical from run
            // to run.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // Only the kind and name come from the library. The type and value come from the
                // app table, so the library R carries the IDs that aapt assigned in this build.
                String[] fin = table.get(f[1] + " " + f[2]);
                if (fin == null) continue;
                // With the example above this emits "public static final int topbar = 0x7f080123;"
                // into the id class. A space is added after the opening brace of an array value.
                types.computeIfAbsent(f[1], k -> new StringBuilder()).append("        public static final ")
                        .append(fin[0]).append(' ').append(fin[2]).append(" = ").append(fin[3].replace("{", "{ ")).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> src.append("    public static final class ").append(type).append(" {\n").append(body).append("    }\n"));
            src.append("}\n");
            // The package becomes the folder path: for example, com.scwang.smart.refresh.layout
            // gives gen/com/scwang/smart/refresh/layout/R.java.
            Path out = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src);
        }
    }

    /** Debian's aapt (v1) does not know three aapt2 idioms that AARs carry. */
    static void patchResources(Path res) throws IOException {
        // Every .xml file at any depth under res is checked. The folder it sits in decides which
        // patches apply.
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            // Only the immediate folder name counts, so qualified folders such as values-v21 or
            // layout-land are patched too.
            String dir = f.getParent().getFileName().toString();
            String text = Files.readString(f, StandardCharsets.UTF_8), patched = text;
            if (dir.startsWith("values")) {
                // Three rewrites apply. A self-closing id tag with a name becomes an item of type
                // id. The format attribute is dropped from attr tags that name an android:
                // attribute, whether format comes after or before name.
                patched = patched.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+name=\"android:", "<attr name=\"android:");
            } else if (dir.startsWith("layout")) {
                // Every @id/ reference in a layout becomes @+id/, which declares the ID where it
                // is used.
                patched = patched.replace("=\"@id/", "=\"@+id/");
            }
            // A file is rewritten only when a patch changed it.
            if (!patched.equals(text)) Files.writeString(f, patched, StandardCharsets.UTF_8);
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry is resolved against dir and normalized. Any entry whose path ends up
                // outside dir is skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parent folders are created for each file because a zip need not list its
                    // directory entries.
                    Files.createDirectories(out.getParent());
                    // The copy reads only the current entry from the stream, and an existing file
                    // is overwritten.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing folder is not an error.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before the folder that holds them.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
