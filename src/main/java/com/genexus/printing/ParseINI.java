/*
 * Holds INI data as an ordered map from section name to an ordered map of key to value. The path
 * constructor fills it, and save writes it back. Both levels are LinkedHashMaps, so save writes
 * sections and keys in the order they were first added. getSection creates a section on first use
 * and serves both parsing and setProperty. Reads return null for anything missing, and save fails
 * on an instance made without a file.
 */
package com.genexus.printing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads an INI file ([Section] lines and the key=value lines under them) and writes it back.
 */
public class ParseINI {

	private String filePath;
	private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	/** An empty INI with no file behind it */
	public ParseINI() {
	}

	/**
	 * Each line is trimmed, then a [Name] line selects the current section, creating it if new.
	 * Any other line with '=' after its first character is split at the first '=' only, so Url=a=b
	 * stores the value a=b. Lines before any header, blank lines and lines starting with '=' are
	 * dropped. A repeated key keeps its last value.
	 */
	public ParseINI(String filePath) throws IOException {
		this.filePath = filePath;
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		try {
			LinkedHashMap<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int idx = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					// The name inside the brackets is trimmed, so [ Receipts ] becomes Receipts; a
					// repeated header reopens the same map.
					section = getSection(line.substring(1, line.length() - 1).trim());
				} else if (section != null && idx > 0) {
					section.put(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Stores an empty map for an unknown section first, so callers can put into the result
	 * directly.
	 */
	private LinkedHashMap<String, String> getSection(String section) {
		if (!sections.containsKey(section))
			sections.put(section, new LinkedHashMap<String, String>());
		return sections.get(section);
	}

	public boolean sectionExists(String section) {
		return sections.containsKey(section);
	}

	public String getProperty(String section, String key) {
		// Unlike getSection, this never creates a section.
		return sectionExists(section) ? sections.get(section).get(key) : null;
	}

	public void setProperty(String section, String key, String value) {
		getSection(section).put(key, value);
	}

	/** Writes every section back to the file it was read from */
	public void save() throws IOException {
		if (filePath == null)
			throw new IOException("No file behind this INI");
		// FileWriter truncates the file, so lines the reader dropped are gone after a save.
		BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
		try {
			for (Map.Entry<String, LinkedHashMap<String, String>> section : sections.entrySet()) {
				writer.write("[" + section.getKey() + "]");
				writer.newLine();
				for (Map.Entry<String, String> property : section.getValue().entrySet()) {
					writer.write(property.getKey() + "=" + property.getValue());
					writer.newLine();
				}
			}
		} finally {
			writer.close();
		}
	}
}
