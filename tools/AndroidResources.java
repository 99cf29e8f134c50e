/*
 * Parses key=value arguments into a shared option map that every later path lookup reads, then
 * unpacks the AARs. A fingerprint of the AAR set decides whether the unpacked tree is rebuilt and
 * its resources rewritten in place, or reused as it stands. While the jar classes are copied out,
 * their bytes are scanned for R-class references, which together with each library's manifest
 * package chooses the libraries that get their own R class. After aapt2 or aapt writes the app's
 * R.txt, each chosen library's R.java is built from its own R.txt names carrying the app's values.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step for an Android app built with Maven (no Gradle, no Android SDK).
 * Run in generate-sources as a single-file Java program: java tools/AndroidResources.java key=value...
 *
 * 1. unpacks every AAR that maven-dependency-plugin copied to aars=DIR into work=DIR/NAME/
 * 2. unpacks each AAR's classes.jar (and libs/*.jar) into classes=DIR (target/classes), so the
 *    AAR classes are on the compile and the test class path; the classes of the test-scope AARs in
 *    testAars=DIR go to testClasses=DIR (target/test-classes)
 * 3. expands aapt2 <macro> resources (material), which Debian's aapt and aapt2 do not know;
 *    with tool=aapt also rewrites the other newer resource syntax that aapt (v1) rejects
 * 4. runs Debian's aapt2 (default) or aapt: R.java for the app and for every library package
 *    whose classes use their R class, and the binary resource package ap=FILE for Robolectric.
 */
public class AndroidResources {
  /**
   * Filled once by main before anything else runs; if a key is given twice, the later value wins.
   */
  static final Map<String, String> opt = new LinkedHashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      // Only the first '=' splits, so a value may itself contain '='; an argument with no '='
      // makes substring throw.
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    // path throws for a missing key, so these eight options are required; only assets may be left
    // out.
    Path aars = path("aars"), work = path("work"), classes = path("classes"), gen = path("gen");
    Path manifest = path("manifest"), res = path("res"), framework = path("framework"), ap = path("ap");
    Path assets = opt.containsKey("assets") ? path("assets") : null;
    String tool = opt.getOrDefault("tool", "aapt2");
    // Only "true" in any letter case turns this on; any other value reads as false.
    boolean nonFinalIds = Boolean.parseBoolean(opt.getOrDefault("nonFinalIds", "false"));
    String appPackage = attr(Files.readString(manifest), "package");
    long t0 = System.currentTimeMillis();

    // 1 + 2: unpack AARs and their classes
    Files.createDirectories(work);
    Files.createDirectories(classes);
    List<Path> libs = new ArrayList<>();
    // Sorted by package; if two AARs declare the same package, the later AAR in file-name order
    // wins.
    Map<String, Path> libByPackage = new TreeMap<>();
    // Holds the slash-separated prefixes that precede "/R" in class bytes, as collectRReferences
    // finds them.
    TreeSet<String> referencedR = new TreeSet<>();
    List<Path> aarFiles;
    try (Stream<Path> s = Files.list(aars)) {
      aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    // the AARs are unpacked and rewritten as one set: if the set changed, start again from scratch
    StringBuilder fingerprint = new StringBuilder(tool + "\n");
    for (Path aar : aarFiles) {
      // Each line is the file name and its byte size; the tool name heads the text, so switching
      // between aapt and aapt2 also forces a fresh unpack, because the rewrites differ per tool.
      fingerprint.append(aar.getFileName()).append(' ').append(Files.size(aar)).append('\n');
    }
    Path fingerprintFile = work.resolve("aars.txt");
    boolean fresh = !Files.exists(fingerprintFile) || !Files.readString(fingerprintFile).equals(fingerprint.toString());
    if (fresh) {
      // Dropping work also drops the compiled flat zips and framework-res.apk, so both are rebuilt
      // on a fresh run.
      deleteTree(work);
      Files.createDirectories(work);
    }
    for (Path aar : aarFiles) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = work.resolve(name);
      // Unpacking happens only on a fresh run, but the jars below are copied into classes on every
      // run from the unpacked directory.
      if (fresh) unzip(aar, dir, e -> true);
      libs.add(dir);
      Path libManifest = dir.resolve("AndroidManifest.xml");
      if (Files.exists(libManifest)) libByPackage.put(attr(Files.readString(libManifest), "package"), dir);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) {
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
      }
      for (Path jar : jars) {
        // REPLACE_EXISTING lets a later jar overwrite an entry of the same name written by an
        // earlier one.
        unzip(jar, classes, e -> !e.equals("META-INF/MANIFEST.MF"));
        collectRReferences(jar, referencedR);
      }
    }

    // test-scope AARs (Robolectric brings androidx.test:monitor): classes only, onto the test class path
    if (opt.containsKey("testAars") && Files.isDirectory(path("testAars"))) {
      List<Path> testAars;
      try (Stream<Path> s = Files.list(path("testAars"))) {
        testAars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
      }
      for (Path aar : testAars) {
        // Test AARs are not part of the fingerprint and are unpacked again on every run.
        Path dir = work.resolve("test").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        unzip(aar, dir, e -> e.equals("classes.jar") || (e.startsWith("libs/") && e.endsWith(".jar")));
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
          s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        // If testAars is given, testClasses must be given too, or path throws here.
        for (Path jar : jars) unzip(jar, path("testClasses"), e -> !e.equals("META-INF/MANIFEST.MF"));
      }
    }

    // 3: resource rewrites, in place, once after unpacking
    List<Path> resDirs = new ArrayList<>();
    for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) resDirs.add(lib.resolve("res"));
    if (fresh) {
      // The fingerprint is written only after the rewrite succeeds, so a failure in between leaves
      // it absent or stale and the next run starts fresh again.
      rewriteResources(resDirs, tool);
      Files.writeString(fingerprintFile, fingerprint.toString());
    }

    // library packages that need an R class: those whose R classes are referenced from any AAR's code
    List<String> extraPackages = new ArrayList<>();
    for (String pkg : libByPackage.keySet()) {
      String path = pkg.replace('.', '/');
      // A suffix match tolerates the stray prefix of a class-file descriptor:
      // "Lcom/google/android/material" ends with "com/google/android/material", so that package is
      // chosen.
      if (!pkg.equals(appPackage) && referencedR.stream().anyMatch(r -> r.endsWith(path))) extraPackages.add(pkg);
    }

    // framework resources: aapt2/aapt -I wants an APK; take resources.arsc + AndroidManifest.xml
    if (Files.isDirectory(framework)) {
      Path apk = work.resolve("framework-res.apk");
      // Rebuilt when the APK is missing or older than resources.arsc.
      if (!Files.exists(apk) || Files.getLastModifiedTime(apk).compareTo(
          Files.getLastModifiedTime(framework.resolve("resources.arsc"))) < 0) {
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(Files.newOutputStream(apk))) {
          for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
            byte[] b = Files.readAllBytes(framework.resolve(n));
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(b);
            ZipEntry e = new ZipEntry(n);
            // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
            // rejects it.
            e.setMethod(ZipEntry.STORED);
            e.setSize(b.length);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(b);
            z.closeEntry();
          }
        }
      }
      framework = apk;
    }

    // 4: aapt2 / aapt
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(ap.getParent());
    List<String> cmd = new ArrayList<>();
    if (tool.equals("aapt2")) {
      String aapt2 = opt.getOrDefault("aapt2", "aapt2");
      Path flat = work.resolve("flat");
      Files.createDirectories(flat);
      List<Path> compiled = new ArrayList<>();
      for (Path r : resDirs) {
        // Named after the AAR's directory and reused while it exists, which holds until the next
        // fresh run wipes work.
        Path out = flat.resolve(r.getParent().getFileName() + ".zip");
        if (!Files.exists(out)) {
          run(List.of(aapt2, "compile", "--dir", r.toString(), "-o", out.toString()));
        }
        compiled.add(out);
      }
      Path appFlat = flat.resolve("app.zip");
      // App resources are recompiled on every run, unlike the library zips.
      Files.deleteIfExists(appFlat);
      run(List.of(aapt2, "compile", "--dir", res.toString(), "-o", appFlat.toString()));
      // The R.txt written here is the one read back below to fill in library R classes.
      cmd.addAll(List.of(aapt2, "link", "-o", ap.toString(), "--manifest", manifest.toString(),
          "-I", framework.toString(), "--auto-add-overlay", "--java", gen.toString(),
          "--warn-manifest-validation", // Debian's aapt2 predates <queries> (API 30)
          "--output-text-symbols", work.resolve("R.txt").toString()));
      if (nonFinalIds) cmd.add("--non-final-ids");
      if (assets != null && Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
      for (Path c : compiled) cmd.addAll(List.of("-R", c.toString()));
      // aapt2 link lets a later -R overlay an earlier one, so the app's resources override every
      // library's.
      cmd.addAll(List.of("-R", appFlat.toString())); // last = highest priority
    } else {
      cmd.addAll(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
          "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(), "-F", ap.toString(),
          "-S", res.toString())); // first -S = highest priority
      if (nonFinalIds) cmd.add("--non-constant-id");
      if (assets != null && Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
      for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
      // aapt writes R.txt into this directory, the same file that is read below.
      cmd.addAll(List.of("--output-text-symbols", work.toString()));
    }
    run(cmd);

    // R classes of the libraries, as AGP makes them: each library's own R.txt names, the app's final values
    Map<String, String> values = new LinkedHashMap<>();
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      // A line such as "int dimen foo 0x7f050001" maps key "dimen foo" to "int 0x7f050001"; the
      // limit of 4 keeps a styleable array's "{ 0x..., 0x... }" whole in the last field.
      String[] f = line.split(" ", 4);
      if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + " " + f[3]);
    }
    for (String pkg : extraPackages) {
      Path libRTxt = libByPackage.get(pkg).resolve("R.txt");
      Map<String, StringBuilder> byType = new TreeMap<>();
      // A library without R.txt gets an R class with no inner classes.
      for (String line : Files.exists(libRTxt) ? Files.readAllLines(libRTxt) : List.<String>of()) {
        String[] f = line.split(" ", 4);
        if (f.length != 4) continue;
        String v = values.get(f[1] + " " + f[2]);
        if (v == null) continue; // a name the library took from an older version of a dependency
        // Splitting at the first space yields e.g. "int[]" and "{ 0x7f010002, 0x7f010003 }".
        String javaType = v.substring(0, v.indexOf(' ')), value = v.substring(v.indexOf(' ') + 1);
        byType.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ").append(javaType)
            .append(' ').append(f[2]).append(" = ").append(value).append(";\n");
      }
      // byType is a TreeMap, so the inner classes come out sorted by resource type.
      StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> t : byType.entrySet()) {
        java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
      }
      Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, java.append("}\n"));
    }
    System.out.printf("[android-resources] %s: %d AARs, R for %s + %d library packages, %s (%d ms)%n",
        tool, aarFiles.size(), appPackage, extraPackages.size(), ap, System.currentTimeMillis() - t0);
  }

  /**
   * Definitions are gathered from all libraries before any file is rewritten, so a macro defined
   * in one AAR can be used in another; a name defined twice keeps the last definition read.
   */
  static void rewriteResources(List<Path> resDirs, String tool) throws IOException {
    Map<String, String> macros = new TreeMap<>();
    Pattern macroDef = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    for (Path r : resDirs) {
      for (Path f : xmlFiles(r)) {
        if (!f.getParent().getFileName().toString().startsWith("values")) continue;
        Matcher m = macroDef.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
    for (Path r : resDirs) {
      for (Path f : xmlFiles(r)) {
        String s = Files.readString(f), o = s;
        // The leading \s* in macroDef also removes the whitespace before each definition it
        // strips.
        s = macroDef.matcher(s).replaceAll("");
        s = expandMacros(s, macros);
        if (tool.equals("aapt")) s = forAaptV1(s, f.getParent().getFileName().toString().startsWith("values"));
        // Unchanged files are not written back.
        if (!s.equals(o)) Files.writeString(f, s);
      }
    }
    System.out.printf("[android-resources] unpacked AARs, expanded %d aapt2 macros%s%n", macros.size(),
        tool.equals("aapt") ? ", rewrote resources for aapt (v1)" : "");
  }

  /** aapt (v1) rejects several things that aapt2-built AARs contain; rewrite them to older equivalents. */
  static String forAaptV1(String s, boolean values) {
    if (values) {
      // Both the self-closing form and the form with a body are turned into item elements.
      s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      s = s.replaceAll("<id name=\"([^\"]+)\">(.*?)</id>", "<item type=\"id\" name=\"$1\">$2</item>");
      // a framework attr cannot be given a format again
      s = s.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
      s = s.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
      // fractions in <dimen>
      s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%p?)</dimen>",
          "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // an attr listed twice in one declare-styleable
      Matcher m = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL).matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(dedupeAttrs(m.group())));
      m.appendTail(sb);
      s = sb.toString();
    } else {
      // aapt (v1) wants an id defined before a plain @id/ reference to it
      s = s.replace("\"@id/", "\"@+id/");
    }
    return s;
  }

  static String dedupeAttrs(String styleable) {
    // The self-closing alternative comes first so that a lazy match up to the next </attr> cannot
    // run across a self-closing tag; the first attr of each name is kept and later ones are
    // removed, and attr throws if one has no name.
    Matcher m = Pattern.compile("<attr\\b[^>]*?/>|<attr\\b.*?</attr>", Pattern.DOTALL).matcher(styleable);
    TreeSet<String> seen = new TreeSet<>();
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String name = attr(m.group(), "name");
      m.appendReplacement(sb, seen.add(name) ? Matcher.quoteReplacement(m.group()) : "");
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static String expandMacros(String s, Map<String, String> macros) {
    Pattern ref = Pattern.compile("@macro/([\\w.]+)");
    // Nested macros expand over repeated rounds, up to 10; a macro that keeps referring back
    // leaves "@macro/" in the text after the tenth round, and an unknown name throws.
    for (int depth = 0; depth < 10 && s.contains("@macro/"); depth++) {
      Matcher m = ref.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String body = macros.get(m.group(1));
        if (body == null) throw new IllegalStateException("unknown macro " + m.group());
        m.appendReplacement(sb, Matcher.quoteReplacement(body));
      }
      m.appendTail(sb);
      s = sb.toString();
    }
    return s;
  }

  /** Strings that end with P, for each P/R or P/R$x that some class refers to (may carry a stray prefix). */
  static void collectRReferences(Path jar, TreeSet<String> out) throws IOException {
    // The lookahead excludes names such as "/Resources" while still matching "/R;" and
    // "/R$styleable".
    Pattern p = Pattern.compile("([\\w/]+)/R(?!\\w)");
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (!e.getName().endsWith(".class")) continue;
        // ISO-8859-1 maps every byte to one char, so raw class bytes are searched without decoding
        // errors.
        String s = new String(z.readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!s.contains("/R")) continue;
        Matcher m = p.matcher(s);
        while (m.find()) out.add(m.group(1));
      }
    }
  }

  static String attr(String xml, String name) {
    // The first match in the text wins, and the value must be non-empty; the name goes into the
    // regex unescaped.
    Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]+)\"").matcher(xml);
    // The message shows at most the first 200 characters of the text.
    if (!m.find()) throw new IllegalStateException("no " + name + "= in " + xml.substring(0, Math.min(200, xml.length())));
    return m.group(1);
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      // Sorting keeps the rewrite and macro-collection order the same from run to run.
      return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
    }
  }

  interface NameFilter { boolean accept(String entry); }

  static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
    Path root = dest.toAbsolutePath().normalize();
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (!filter.accept(e.getName())) continue;
        // After normalizing, an entry such as "../x" resolves outside dest and is rejected.
        Path out = root.resolve(e.getName()).normalize();
        if (!out.startsWith(root)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          // Parents are created here too, since a zip need not carry a directory entry for every
          // folder.
          Files.createDirectories(out.getParent());
          Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Reverse order puts each child before its parent, so every directory is already empty when
      // deleted.
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }

  static void run(List<String> cmd) throws IOException, InterruptedException {
    // inheritIO sends the tool's output straight to the build log.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) {
      String shown = String.join(" ", cmd);
      // The command shown is cut at 2000 characters, since resource directory lists can make it
      // long.
      throw new IllegalStateException("exit " + rc + ": " + (shown.length() > 2000 ? shown.substring(0, 2000) + " ..." : shown));
    }
  }

  static Path path(String key) {
    String v = opt.get(key);
    if (v == null) throw new IllegalArgumentException("missing " + key + "=");
    return Paths.get(v);
  }
}
