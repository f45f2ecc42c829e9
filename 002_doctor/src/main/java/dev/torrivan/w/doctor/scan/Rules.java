/*
 * Builds one offline report for a scanned jar from its gathered facts, as a list of rule hits plus
 * notes. The report starts from the link-check hits. It then adds compatibility rules if the jar
 * has a plugin descriptor, or a NOT_PAPER hit if the jar opened without one. Knowledge-base
 * overrides, keyed by the jar's SHA-256, are applied next. Capability rules run after the
 * overrides, so their hits are never overridden. Most rules go through refs and evidence, which
 * test the keys of a map whose values say where each key was found.
 */
package dev.torrivan.w.doctor.scan;

import dev.torrivan.w.doctor.kb.KnowledgeBase;
import dev.torrivan.w.doctor.model.JarReport;
import dev.torrivan.w.doctor.model.PluginMeta;
import dev.torrivan.w.doctor.model.RuleHit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns gathered JarFacts into an offline JarReport: compatibility, security, knowledge base. */
final class Rules {

  static final String MAPPINGS_ATTRIBUTE = "paperweight-mappings-namespace";

  /**
   * Caps only the evidence list shown in a hit; the hit's count still reports every match.
   */
  private static final int MAX_EVIDENCE = 5;

  private static final String NMS = "net/minecraft/";
  private static final String CRAFTBUKKIT = "org/bukkit/craftbukkit/";
  /**
   * Matches prefixes such as net/minecraft/server/v1_16_R3/, the versioned layout used before
   * 1.17.
   */
  private static final Pattern NMS_VERSIONED = Pattern.compile("^net/minecraft/server/v1_\\d+_R\\d+/");
  private static final Pattern CB_VERSIONED = Pattern.compile("^org/bukkit/craftbukkit/v1_\\d+_R\\d+/");
  /**
   * Tested against string constants in dotted form, which is why it uses dots instead of slashes.
   */
  private static final Pattern REFLECTION =
      Pattern.compile("net\\.minecraft\\.|org\\.bukkit\\.craftbukkit|v1_\\d+_R\\d+");
  /**
   * Captures the digits before the first dot: "26.1" gives 26 and "1.21" gives 1, while "26" with
   * no dot does not match.
   */
  private static final Pattern API_MAJOR = Pattern.compile("^(\\d{1,5})\\.");

  private static final List<String> PACKET_LIBS = List.of("protocollib", "packetevents");
  private static final Map<String, String> SHADED_LIBS = Map.of(
      "de/tr7zw/", "NBT-API",
      "dev/jorel/commandapi/", "CommandAPI",
      "com/cryptomorin/xseries/", "XSeries");
  private static final List<String> EXFIL_STRINGS =
      List.of("discord.com/api/webhooks", "discordapp.com/api/webhooks", "pastebin.com/raw");

  private static final int OBFUSCATION_MIN_CLASSES = 20;
  private static final double OBFUSCATION_SHARE = 0.6;

  private Rules() {}

  static JarReport report(JarFacts facts, List<RuleHit> linkHits, LinkCheck link, KnowledgeBase kb) {
    List<RuleHit> hits = new ArrayList<>(linkHits);
    if (facts.hasDescriptor) {
      // When a link check is present, only the references it reports through runnableRefs are
      // judged; otherwise all type references are judged.
      compatibility(facts, link == null ? facts.typeRefs : link.runnableRefs(facts), hits);
    } else if (facts.opened) {
      // The count is the number of other descriptors found and can be zero.
      hits.add(new RuleHit("NOT_PAPER", "N/A",
          notPaperReason(facts), facts.otherDescriptors.size(), facts.otherDescriptors));
    }

    List<String> notes = new ArrayList<>();
    if (kb != null && facts.sha256 != null) {
      String targetVersion = link == null ? null : link.targetVersion();
      List<KnowledgeBase.VerdictOverride> overrides = kb.overrides(facts.sha256);
      // The returned list is a replacement, since overrides may drop hits or rewrite their
      // verdicts.
      if (!overrides.isEmpty()) hits = applyOverrides(hits, overrides, targetVersion, notes);
    }

    capabilities(facts, hits);

    KnowledgeBase.MaliciousEntry malicious = kb == null ? null
        : kb.malicious(facts.sha256).orElse(null);
    KnowledgeBase.PluginFact fact = kb == null ? null : kb.fact(facts.sha256).orElse(null);
    if (fact != null && fact.abandoned()) {
      notes.add("No release since the last two Minecraft drops (marked inactive in KB)");
    }
    // Nested jars are only counted here; their contents never reach any rule.
    if (facts.nestedJars > 0) {
      notes.add("contains " + facts.nestedJars + " nested jars, not scanned");
    }

    return JarReport.of(facts.file, facts.sha256, facts.plugin, facts.manifest, hits,
        malicious, fact, notes, facts.errors);
  }

  /**
   * Each hit takes the first override whose rule matches case-insensitively and whose target
   * version is blank or a prefix of the run's target. For example, "1.21" matches a target of
   * "1.21.4". An override with a version never matches when there is no target. A match always
   * adds a note, and the verdict IGNORE removes the hit.
   */
  private static List<RuleHit> applyOverrides(
      List<RuleHit> hits, List<KnowledgeBase.VerdictOverride> overrides,
      String targetVersion, List<String> notes) {
    List<RuleHit> out = new ArrayList<>(hits.size());
    for (RuleHit hit : hits) {
      KnowledgeBase.VerdictOverride match = overrides.stream()
          .filter(o -> o.rule().equalsIgnoreCase(hit.rule()))
          .filter(o -> o.targetVersion() == null || o.targetVersion().isBlank()
              || (targetVersion != null && targetVersion.startsWith(o.targetVersion())))
          .findFirst().orElse(null);
      if (match == null) {
        out.add(hit);
        continue;
      }
      notes.add("KB override on " + hit.rule() + ": " + match.reason());
      if (!"IGNORE".equalsIgnoreCase(match.newVerdict())) {
        out.add(new RuleHit(hit.rule(), match.newVerdict(),
            hit.reason() + " [KB override: " + match.reason() + "]", hit.count(), hit.evidence()));
      }
    }
    return out;
  }

  private static String notPaperReason(JarFacts facts) {
    return facts.otherDescriptors.isEmpty()
        ? "Not a Paper plugin (no plugin.yml or paper-plugin.yml)"
        : "Not a Paper plugin (" + String.join(", ", facts.otherDescriptors) + ")";
  }

  /**
   * Versioned NMS and CraftBukkit packages are BROKEN. Unversioned NMS is either CHECK or BROKEN
   * depending on how the jar was mapped.
   */
  private static void compatibility(JarFacts facts, Map<String, String> types, List<RuleHit> hits) {
    refs(hits, types, "NMS_LEGACY", "BROKEN",
        "pre-1.17 versioned NMS, will not load on current Paper", ref -> NMS_VERSIONED.matcher(ref).find());
    refs(hits, types, "CB_VERSIONED", "BROKEN",
        "versioned CraftBukkit package, will not load on current Paper", ref -> CB_VERSIONED.matcher(ref).find());

    // Versioned NMS is excluded here so those references are counted only under NMS_LEGACY.
    Predicate<String> nms = ref -> ref.startsWith(NMS) && !NMS_VERSIONED.matcher(ref).find();
    if (isMojangNamed(facts)) {
      refs(hits, types, "NMS_MOJANG", "CHECK",
          "NMS with Mojang names, internals drift between drops", nms);
    } else {
      refs(hits, types, "NMS_SPIGOT_MAPPED", "BROKEN",
          "NMS compiled against Spigot mappings, Paper removed its remapper in 26.1", nms);
    }
    // Any v1_ package is excluded, leaving only unversioned internals for this rule.
    refs(hits, types, "CB_INTERNAL", "CHECK", "unversioned CraftBukkit internals",
        ref -> ref.startsWith(CRAFTBUKKIT) && !ref.startsWith("org/bukkit/craftbukkit/v1_"));

    refs(hits, facts.strings, "REFLECTION_NMS", "CHECK", "reflection to NMS or CraftBukkit internals",
        string -> REFLECTION.matcher(string).find());

    packetLibs(facts, hits);
    shadedLibs(facts, hits);
  }

  /**
   * An explicit mappings namespace decides on its own, so a value like "mojang+yarn" counts as
   * Mojang. Without one, the jar counts as Mojang-named if it has a paper-plugin.yml or declares
   * API 26 or newer.
   */
  private static boolean isMojangNamed(JarFacts facts) {
    if (facts.mappingsNamespace != null) {
      return facts.mappingsNamespace.trim().toLowerCase(Locale.ROOT).startsWith("mojang");
    }
    return facts.paperPluginYml || declaresApi26OrNewer(facts.plugin);
  }

  private static boolean declaresApi26OrNewer(PluginMeta plugin) {
    if (plugin == null || plugin.apiVersion() == null) return false;
    Matcher major = API_MAJOR.matcher(plugin.apiVersion().trim());
    // At most five digits are captured, so parseInt cannot overflow.
    return major.find() && Integer.parseInt(major.group(1)) >= 26;
  }

  /**
   * Hard and soft dependencies are matched case-insensitively, but found keeps the names as
   * declared. Because distinct compares those exact strings, "ProtocolLib" and "protocollib" would
   * both be listed.
   */
  private static void packetLibs(JarFacts facts, List<RuleHit> hits) {
    if (facts.plugin == null) return;
    List<String> dependencies = new ArrayList<>(facts.plugin.depend());
    dependencies.addAll(facts.plugin.softdepend());
    List<String> found = dependencies.stream()
        .filter(dependency -> PACKET_LIBS.contains(dependency.toLowerCase(Locale.ROOT)))
        .distinct().toList();
    if (!found.isEmpty()) {
      hits.add(new RuleHit("PACKET_LIB_DEP", "CHECK",
          "needs " + String.join(", ", found) + " updated first", found.size(), found));
    }
  }

  private static void shadedLibs(JarFacts facts, List<RuleHit> hits) {
    List<String> libs = new ArrayList<>();
    List<String> evidence = new ArrayList<>();
    int count = 0;
    // Libraries are visited in display-name order so the reason and evidence come out in a stable
    // order.
    for (var lib : SHADED_LIBS.entrySet().stream().sorted(Map.Entry.comparingByValue()).toList()) {
      List<String> classes = facts.classes.stream()
          .filter(name -> name.startsWith(lib.getKey()) || name.contains("/" + lib.getKey()))
          .sorted().toList();
      if (!classes.isEmpty()) {
        libs.add(lib.getValue());
        count += classes.size();
        // Only the alphabetically first class of each library is kept as evidence, while count
        // sums every matching class.
        evidence.add(classes.get(0));
      }
    }
    if (!libs.isEmpty()) {
      hits.add(new RuleHit("SHADED_LIB", "CHECK",
          "shaded " + String.join(", ", libs) + ", check its version", count, evidence));
    }
  }

  private static void capabilities(JarFacts facts, List<RuleHit> hits) {
    List<String> exec = new ArrayList<>(
        evidence(facts.calls, call -> call.equals("java/lang/Runtime.exec")));
    // Runtime.exec calls and ProcessBuilder type references share one hit, and its count covers
    // both.
    exec.addAll(evidence(facts.typeRefs, ref -> ref.equals("java/lang/ProcessBuilder")));
    if (!exec.isEmpty()) {
      hits.add(new RuleHit("SEC_EXEC", "CAPABILITY", "Can start programs on the host",
          exec.size(), exec.stream().limit(MAX_EVIDENCE).toList()));
    }

    refs(hits, facts.calls, "SEC_CLASSLOAD", "CAPABILITY", "Loads code at runtime",
        Rules::loadsCode);

    refs(hits, facts.strings, "SEC_EXFIL", "CAPABILITY", "Contains a Discord webhook or paste URL",
        string -> {
          String lower = string.toLowerCase(Locale.ROOT);
          return EXFIL_STRINGS.stream().anyMatch(lower::contains);
        });

    obfuscation(facts, hits);
  }

  private static boolean loadsCode(String call) {
    // The method name is everything after the last dot, so a defineClass or defineHiddenClass call
    // on any owner class counts.
    String name = call.substring(call.lastIndexOf('.') + 1);
    return name.equals("defineClass") || name.equals("defineHiddenClass")
        || call.equals("java/net/URLClassLoader.<init>")
        || call.equals("java/net/URLClassLoader.newInstance");
  }

  private static void obfuscation(JarFacts facts, List<RuleHit> hits) {
    // Inner classes and package-info are left out, so only top-level simple names are judged.
    List<String> simpleNames = facts.classes.stream()
        .map(name -> name.substring(name.lastIndexOf('/') + 1))
        .filter(name -> !name.contains("$") && !name.equals("package-info"))
        .toList();
    List<String> tiny = simpleNames.stream().filter(name -> name.length() <= 2).sorted().toList();
    // For example, 30 names with 20 of them tiny gives 20 > 18, which adds a hit reading 66%. With
    // 20 names and 12 tiny, 12 is not above 12.0, so no hit is added.
    if (simpleNames.size() >= OBFUSCATION_MIN_CLASSES
        && tiny.size() > simpleNames.size() * OBFUSCATION_SHARE) {
      String reason = String.format(Locale.ROOT,
          "Most class names are 1-2 characters (%d%% of %d classes)",
          tiny.size() * 100 / simpleNames.size(), simpleNames.size());
      hits.add(new RuleHit("SEC_OBFUSCATED", "CAPABILITY", reason,
          tiny.size(), tiny.stream().limit(MAX_EVIDENCE).toList()));
    }
  }

  /**
   * Adds one hit per rule only when something matched, keeping the full count but at most
   * MAX_EVIDENCE evidence lines.
   */
  private static void refs(List<RuleHit> hits, Map<String, String> source, String rule,
      String verdict, String reason, Predicate<String> match) {
    List<String> all = evidence(source, match);
    if (!all.isEmpty()) {
      hits.add(new RuleHit(rule, verdict, reason, all.size(),
          all.stream().limit(MAX_EVIDENCE).toList()));
    }
  }

  /**
   * Each match is formatted as "key (in value)", in the source map's iteration order.
   */
  private static List<String> evidence(Map<String, String> source, Predicate<String> match) {
    return source.entrySet().stream()
        .filter(entry -> match.test(entry.getKey()))
        .map(entry -> entry.getKey() + " (in " + entry.getValue() + ")")
        .toList();
  }
}
