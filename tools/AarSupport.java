import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build helper (run by exec-maven-plugin with the JDK's single-file source launcher): makes the
 * classes of AAR dependencies usable by a plain Maven build, without the Android SDK.
 *
 *   extract MAIN_LIST ALL_LIST CLASSES_DIR TEST_CLASSES_DIR GEN_DIR
 *     MAIN_LIST / ALL_LIST: files written by dependency:build-classpath (includeTypes=aar) for
 *     scope compile (compile+provided) and for all scopes. classes.jar and libs/*.jar of the MAIN
 *     AARs are unpacked into CLASSES_DIR (the only directory on the main compile class path), the
 *     others (test and runtime-only AARs) into TEST_CLASSES_DIR. AAR class files reference R
 *     classes that only an Android build generates, so R.java files are written from each AAR's
 *     R.txt and package, with unique made-up ids (0x7fTTEEEE), and compiled into TEST_CLASSES_DIR.
 *   resources ALL_LIST TEST_CLASSES_DIR GEN_DIR MANIFEST NAME...
 *     for the AARs whose file names start with a NAME (those whose code reads its own resources):
 *     compiles their res/ with Debian's aapt into TEST_CLASSES_DIR/app-resources.ap_, replaces
 *     their made-up R classes with aapt's, and writes the test_config.properties through which
 *     Robolectric loads that resource table.
 */
public class AarSupport {
  public static void main(String[] a) throws Exception {
    if (a[0].equals("resources")) {
      resources(a);
      return;
    }
    List<Path> main = aars(a[1]);
    List<Path> all = aars(a[2]);
    Path classes = Path.of(a[3]), testClasses = Path.of(a[4]), gen = Path.of(a[5]);
    Map<String, List<String[]>> symbols = new TreeMap<>(); // package -> R.txt lines
    for (Path aar : all) {
      Path out = main.contains(aar) ? classes : testClasses;
      eachClass(aar, (name, in) -> {
        Path f = out.resolve(name);
        Files.createDirectories(f.getParent());
        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
      });
      try (ZipFile z = new ZipFile(aar.toFile())) {
        ZipEntry rtxt = z.getEntry("R.txt");
        String pkg = packageOf(z);
        if (rtxt == null || pkg == null) continue;
        for (String line : read(z, rtxt).split("\n"))
          if (!line.isBlank()) symbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(line.trim().split(" ", 4));
      }
    }
    writeAndCompileR(symbols, gen, testClasses);
  }

  static void resources(String[] a) throws Exception {
    Path testClasses = Path.of(a[2]), gen = Path.of(a[3]), manifest = Path.of(a[4]).toAbsolutePath();
    Path apk = testClasses.resolve("app-resources.ap_").toAbsolutePath();
    List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--non-constant-id", "-M", manifest.toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.resolve("src").toString(), "-F", apk.toString()));
    List<String> packages = new ArrayList<>();
    for (Path aar : aars(a[1])) {
      if (Arrays.stream(a, 5, a.length).noneMatch(n -> aar.getFileName().toString().startsWith(n))) continue;
      Path res = gen.resolve("res-" + packages.size());
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          if (e.isDirectory() || !e.getName().startsWith("res/") || e.getName().contains("..")) continue;
          Path f = res.resolve(e.getName());
          Files.createDirectories(f.getParent());
          try (InputStream in = z.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
        }
        String pkg = packageOf(z);
        if (pkg != null) packages.add(pkg);
      }
      aapt.addAll(List.of("-S", res.resolve("res").toString()));
    }
    aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
    Files.createDirectories(gen.resolve("src"));
    if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
    List<File> sources;
    try (var files = Files.walk(gen.resolve("src"))) { sources = files.filter(f -> f.toString().endsWith("R.java")).map(Path::toFile).toList(); }
    compile(sources, testClasses);
    Path config = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest + "\n");
  }

  interface EntryAction { void run(String name, InputStream in) throws IOException; }

  /** Runs action on every file inside the AAR's classes.jar and libs/*.jar. */
  static void eachClass(Path aar, EntryAction action) throws IOException {
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        if (!e.getName().equals("classes.jar") && !e.getName().matches("libs/[^/]+\\.jar")) continue;
        try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
          for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
            String n = c.getName();
            if (c.isDirectory() || n.startsWith("/") || n.contains("..") || n.equals("module-info.class")
                || n.matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC))")) continue;
            action.run(n, jar);
          }
        }
      }
    }
  }

  static void writeAndCompileR(Map<String, List<String[]>> symbols, Path gen, Path out) throws IOException {
    // One id per (type, name) across all packages, as in a real app where all R classes agree.
    Map<String, TreeSet<String>> names = new TreeMap<>();
    for (List<String[]> lines : symbols.values())
      for (String[] l : lines) if (l[0].equals("int") && !l[1].equals("styleable")) names.computeIfAbsent(l[1], k -> new TreeSet<>()).add(l[2]);
    Map<String, Integer> ids = new HashMap<>();
    int type = 1;
    for (Map.Entry<String, TreeSet<String>> t : names.entrySet()) {
      int entry = 0;
      for (String n : t.getValue()) ids.put(t.getKey() + "/" + n, 0x7f000000 | (type << 16) | entry++);
      type++;
    }
    List<File> sources = new ArrayList<>();
    for (Map.Entry<String, List<String[]>> p : symbols.entrySet()) {
      Map<String, Map<String, String>> classes = new TreeMap<>(); // type -> field name -> declaration
      for (String[] l : p.getValue()) {
        String value = l[0].equals("int[]") ? "{" + l[3].replaceAll("[{}]", "") + "}"
            : l[1].equals("styleable") ? l[3] : "0x" + Integer.toHexString(ids.get(l[1] + "/" + l[2]));
        classes.computeIfAbsent(l[1], k -> new TreeMap<>())
            .put(l[2], "    public static final " + l[0] + " " + l[2] + " = " + value + ";\n");
      }
      StringBuilder src = new StringBuilder("package " + p.getKey() + ";\npublic final class R {\n");
      classes.forEach((t, fields) -> src.append("  public static final class ").append(t).append(" {\n")
          .append(String.join("", fields.values())).append("  }\n"));
      Path f = gen.resolve(p.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, src.append("}\n"));
      sources.add(f.toFile());
    }
    if (!sources.isEmpty()) compile(sources, out);
  }

  static void compile(List<File> sources, Path out) throws IOException {
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
      Files.createDirectories(out);
      List<String> opts = List.of("-d", out.toString(), "-nowarn", "-proc:none");
      if (!javac.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(sources)).call())
        throw new IllegalStateException("compiling R classes failed");
    }
  }

  static List<Path> aars(String listFile) throws IOException {
    List<Path> r = new ArrayList<>();
    for (String s : Files.readString(Path.of(listFile)).trim().split(File.pathSeparator))
      if (!s.isBlank()) r.add(Path.of(s.trim()));
    return r;
  }

  /** The package that the AAR's manifest names, or null. */
  static String packageOf(ZipFile z) throws IOException {
    ZipEntry manifest = z.getEntry("AndroidManifest.xml");
    if (manifest == null) return null;
    Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(read(z, manifest));
    return m.find() ? m.group(1) : null;
  }

  static String read(ZipFile z, ZipEntry e) throws IOException {
    try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
  }
}
