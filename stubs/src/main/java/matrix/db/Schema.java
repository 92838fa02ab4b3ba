// Stand-in for the ENOVIA server, which can't be had here: the schema it serves, read from the
// plain text file that the system property matrix.schema names (see stubs/schema.txt), and the
// MQL "list" commands it answers from it.
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

class Schema {
  private static class Entry {
    String parent = null;
    String fromCardinality = "N";
    String toCardinality = "N";
    final List<String> attributes = new ArrayList<>();
    final List<String> from = new ArrayList<>();
    final List<String> to = new ArrayList<>();
  }

  private final Map<String, Entry> types = new LinkedHashMap<>();
  private final Map<String, Entry> relationships = new LinkedHashMap<>();

  /** Each line: "type NAME" or "relationship NAME", then "| KEY VALUE" parts; # starts a comment. */
  static Schema load() throws MatrixException {
    String file = System.getProperty("matrix.schema");
    if (file == null)
      throw new MatrixException("No schema: set the system property matrix.schema to the schema file");
    List<String> lines;
    try {
      lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new MatrixException("Cannot read schema file " + file + ": " + e);
    }
    Schema schema = new Schema();
    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n).trim();
      if (line.isEmpty() || line.startsWith("#"))
        continue;
      String[] parts = line.split("\\|");
      String[] head = parts[0].trim().split("\\s+", 2);
      Map<String, Entry> kind = head[0].equals("type") ? schema.types
          : head[0].equals("relationship") ? schema.relationships : null;
      if (kind == null || head.length < 2)
        throw new MatrixException(file + ":" + (n + 1) + ": expected 'type NAME' or 'relationship NAME'");
      Entry entry = new Entry();
      kind.put(head[1], entry);
      for (int i = 1; i < parts.length; i++) {
        String[] keyValue = parts[i].trim().split("\\s+", 2);
        String value = keyValue.length > 1 ? keyValue[1] : "";
        switch (keyValue[0]) {
        case "derived": entry.parent = value; break;
        case "fromcardinality": entry.fromCardinality = value; break;
        case "tocardinality": entry.toCardinality = value; break;
        case "attributes": entry.attributes.addAll(split(value)); break;
        case "from": entry.from.addAll(split(value)); break;
        case "to": entry.to.addAll(split(value)); break;
        default:
          throw new MatrixException(file + ":" + (n + 1) + ": unknown key '" + keyValue[0] + "'");
        }
      }
    }
    return schema;
  }

  private static List<String> split(String list) {
    List<String> result = new ArrayList<>();
    for (String s : list.split(","))
      result.add(s.trim());
    return result;
  }

  /**
   * Answers "list type|relation|relationship [*|NAME] [select SELECT...] [dump]".
   * With dump, each object is one line of its values joined by commas;
   * without, a header line and one "    SELECT = VALUE" line per value.
   */
  String execute(String command) throws MatrixException {
    List<String> words = new ArrayList<>();
    Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
    while (m.find())
      words.add(m.group(1) != null ? m.group(1) : m.group(2));
    // Only list commands on types and relationships are answered here; a real ENOVIA server takes
    // many other MQL commands, which this stub refuses with an error.
    if (words.size() < 2 || !words.get(0).equals("list") || !Arrays.asList("type", "relation", "relationship").contains(words.get(1)))
      throw new MatrixException("Error: unknown command: " + command);
    boolean relationship = !words.get(1).equals("type");
    int i = 2;
    String pattern = "*";
    if (i < words.size() && !words.get(i).equals("select") && !words.get(i).equals("dump"))
      pattern = words.get(i++);
    List<String> selects = new ArrayList<>();
    if (i < words.size() && words.get(i).equals("select"))
      for (i++; i < words.size() && !words.get(i).equals("dump"); i++)
        selects.add(words.get(i));
    boolean dump = i < words.size() && words.get(i).equals("dump");
    if (dump)
      i++;
    if (i < words.size())
      throw new MatrixException("Error: unexpected '" + words.get(i) + "' in: " + command);

    for (String select : selects)
      select(relationship, "", new Entry(), select);
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, Entry> object : (relationship ? relationships : types).entrySet()) {
      String name = object.getKey();
      // A name pattern matches only as * or as an exact name, unlike MQL, where a pattern can hold
      // wildcards such as Part*.
      if (!pattern.equals("*") && !pattern.equals(name))
        continue;
      if (selects.isEmpty()) {
        out.append(name).append('\n');
      } else if (dump) {
        List<String> values = new ArrayList<>();
        for (String select : selects)
          values.addAll(select(relationship, name, object.getValue(), select));
        out.append(String.join(",", values)).append('\n');
      } else {
        out.append(relationship ? "relationship type   " : "business type   ").append(name).append('\n');
        for (String select : selects)
          for (String value : select(relationship, name, object.getValue(), select))
            out.append("    ").append(select).append(" = ").append(value).append('\n');
      }
    }
    return out.toString();
  }

  private static List<String> select(boolean relationship, String name, Entry e, String select)
      throws MatrixException {
    switch (select) {
    case "name": return Collections.singletonList(name);
    case "derived": return e.parent == null ? Collections.<String>emptyList() : Collections.singletonList(e.parent);
    case "immediateattribute": return e.attributes;
    }
    if (relationship) {
      switch (select) {
      case "fromtype": return e.from;
      case "totype": return e.to;
      case "fromcardinality": return Collections.singletonList(e.fromCardinality);
      case "tocardinality": return Collections.singletonList(e.toCardinality);
      // The relationship it derives from; a relationship derived from none is a kind of itself.
      case "kindof": return Collections.singletonList(e.parent == null ? name : e.parent);
      }
    }
    throw new MatrixException("Error: unknown select '" + select + "' on " + (relationship ? "relationship" : "type"));
  }
}
