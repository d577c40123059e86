/*
 * Pins resources to R.java's ids in two stages: main first walks the res folders, using readValues
 * for values folders, into a map from type to defined names keyed as R.java spells them; only then
 * does it scan R.java, where each class line sets the type for the int lines after it.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Build step: writes values/public.xml so that aapt gives every resource the id the first
 * commit's R.java holds. Only resources defined under res/ get an entry (aapt refuses the rest);
 * every id of R.java is declared as well.
 * Usage: java PublicIds.java <R.java> <res dir> <public.xml out>
 */
public class PublicIds {
	public static void main(String[] args) throws Exception {
		Map<String, Map<String, String>> defined = new HashMap<>();
		for (File dir : new File(args[1]).listFiles()) {
			// Qualifiers are dropped: "drawable-hdpi" gives type "drawable".
			String type = dir.getName().split("-")[0];
			for (File f : dir.listFiles()) {
				if (type.equals("values")) {
					readValues(f, defined);
				} else {
					// The name runs up to the first dot, so "icon.9.png" gives "icon".
					String name = f.getName().split("\\.")[0];
					defined.computeIfAbsent(type, k -> new HashMap<>()).put(name, name);
				}
			}
		}
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		String type = null;
		Pattern cls = Pattern.compile("public static final class (\\w+)");
		Pattern res = Pattern.compile("public static final int (\\w+) = (\\d+);");
		for (String line : Files.readAllLines(new File(args[0]).toPath())) {
			Matcher m = cls.matcher(line);
			if (m.find()) {
				type = m.group(1);
				continue;
			}
			m = res.matcher(line);
			// Only decimal values match the pattern, and int array fields do not; styleable fields
			// are skipped.
			if (!m.find() || type.equals("styleable")) {
				continue;
			}
			String name = m.group(1);
			// real is the name as written in the XML: the key "Theme_Dark" maps to "Theme.Dark".
			String real = defined.getOrDefault(type, Map.of()).get(name);
			if (real == null && type.equals("id")) {
				// An id that R.java lists but no resource defines is declared here, and real takes
				// the field name.
				out.append("  <item type=\"id\" name=\"").append(real = name).append("\"/>\n");
			} else if (real == null) {
				continue;
			}
			// The decimal id is written as eight hex digits: 2130837504 gives 0x7f020000.
			out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, real, Long.parseLong(m.group(2))));
		}
		Files.writeString(new File(args[2]).toPath(), out.append("</resources>\n").toString());
	}

	private static void readValues(File f, Map<String, Map<String, String>> defined) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String tag = e.getTagName(), name = e.getAttribute("name");
			String type = switch (tag) {
				case "string-array", "integer-array" -> "array";
				case "item" -> e.getParentNode().getNodeName().equals("resources") ? e.getAttribute("type") : "";
				// A bare attr, with no format and no children, is only a reference and defines
				// nothing; whitespace counts as a child node.
				case "attr" -> e.hasAttribute("format") || e.hasChildNodes() ? "attr" : "";
				default -> tag;
			};
			if (!name.isEmpty() && !type.isEmpty()) {
				// Dots become underscores to match R.java field names; the root element has no
				// name and is skipped.
				defined.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
			}
		}
	}
}
