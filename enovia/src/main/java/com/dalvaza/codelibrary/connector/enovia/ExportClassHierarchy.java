/*
 * Connects to a Matrix server, lists every type name through MQL and asks TypeLineage for each
 * type's lineage, building a map from each type name to a TypeHierarchy. main parses the
 * command-line options, picks a Visitor and an output stream, then calls build and export in that
 * order. export reads the map that build leaves in typesLineage. The txt writer prints one lineage
 * per line, and the dot writer emits a Graphviz digraph with one edge per consecutive pair in a
 * lineage.
 */
package com.dalvaza.codelibrary.connector.enovia;

import com.matrixone.search.index.impl.TypeLineage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.SelectConstants;
import matrix.util.MatrixException;

import org.apache.log4j.Logger;

public class ExportClassHierarchy {

	/**
	 * tops holds every name of a type's lineage chain, the type itself included, in the order the
	 * split returned them; subs holds each listed type whose chain names this type. Entries
	 * created only as someone's ancestor keep tops empty.
	 */
	public static class TypeHierarchy {
		public final List<String> tops = new ArrayList<String>();
		public final List<String> subs = new ArrayList<String>();
	}
	
	private final String webappUrl;
	private final String username;
	private final String password;

	/**
	 * Stays null until build succeeds, and stays null if building throws; main relies on that null
	 * to exit with status 1.
	 */
	Map<String, TypeHierarchy> typesLineage = null;

	public ExportClassHierarchy(String webappUrl, String username, String password) {
		this.webappUrl = webappUrl;
		this.username = username;
		this.password = password;
	}

	/**
	 * connect exits the process on failure, so the try block only runs with a connected context.
	 */
	public void build() {
		connect();
		try {
			typesLineage = buildHierarchy(context);
		} catch (Exception e) {
			System.err.println("Error while building type hierarchy: " + e);
		} finally {
			// Runs whether or not building failed, calling abort only while the context still
			// reports itself connected.
			try {
				if (context.isConnected()) {
					context.abort();
				}
			} catch (MatrixException e) {
				System.err.println("Error while disconnecting: " + e);
			}
		}
	}

	/**
	 * build must have run and left typesLineage non-null, and the visitor must already have its
	 * stream set, as main arranges.
	 */
	public void export(Visitor v) {
		v.accept(typesLineage);
	}

	private Context context;
	private static Logger logger = Logger.getLogger(ExportClassHierarchy.class.getSimpleName());

	private void connect() {
		try {
			context = new Context(webappUrl);
			context.setUser(username);
			context.setPassword(password);
			context.connect();
		} catch (MatrixException e) {
			System.err.println("Error: could not connect to Matrix: " + e.getLocalizedMessage());
			// Exits the process instead of returning, so build never sees a null or unconnected
			// context.
			System.exit(1);
		}
	}

	/**
	 * For example, if the chain for B splits into A and B, B's tops become A and B, and B is added
	 * to A's subs; B itself is skipped because it equals sub.
	 */
	public static Map<String, TypeHierarchy> buildHierarchy(Context context) throws MatrixException {
		List<String> types = new ArrayList<String>();

		MQLCommand mql = new MQLCommand();
		mql.executeCommand(context, "list type select name dump");
		// A non-empty error string from the MQL command becomes a MatrixException, which build
		// catches, leaving typesLineage null.
		if (mql.getError().length() != 0) {
			throw new MatrixException(mql.getError());
		}
		// Each line of the command result is taken as one type name, trimmed of surrounding
		// whitespace.
		BufferedReader in = new BufferedReader(new StringReader(mql.getResult()));

		try {
			String line;
			while ((line = in.readLine()) != null) {
				types.add(line.trim());
			}
		} catch (IOException ex) {
			throw new MatrixException(ex.getMessage());
		}

		Map<String, TypeHierarchy> results = new HashMap<String, TypeHierarchy>();
		for(String type: types) {
			String lineage = TypeLineage.getLineage(context, type);
			// Falls back to a one-element chain holding just the type, so the type still gets an
			// entry whose tops is itself.
			if(lineage == null) {
				logger.error("Could not get hierarchy of type: " + type);
				lineage = type;
			}
			String chain[] = lineage.split(SelectConstants.cSelectDelimiter);

			// Register types found
			TypeHierarchy th = results.get(type);
			if(th == null) {
				th = new TypeHierarchy();
				results.put(type, th);
			}

			// sub is never reassigned, so each ancestor in the chain records this type directly
			// rather than its immediate child.
			String sub = type;
			for (String top: chain) {
				th.tops.add(top);
				if (!top.equals(sub)) {
					registerSub(results, top, sub);
				}
			}
		}

		// The map is read-only, but the TypeHierarchy lists inside it can still be modified.
		return Collections.unmodifiableMap(results);
	}

	/**
	 * Creates the ancestor's entry on first sight; a type listed as both an ancestor and a type
	 * shares a single entry, whichever loop reaches it first.
	 */
	static private void registerSub(Map<String, TypeHierarchy> map, String top, String sub) {
		TypeHierarchy th = map.get(top);
		if(th == null) {
			th = new TypeHierarchy();
			map.put(top, th);
		}
		th.subs.add(sub);
	}

	/**
	 * Implementations need setStream before accept, since accept writes to the stream they hold;
	 * getName is the value matched against the -w argument.
	 */
	private static interface Visitor {
		void setStream(PrintStream outputStream);
		void accept(Map<String, TypeHierarchy> typesLineage);
		String getName();
	}

	private static class TxtExport implements Visitor {
		public void accept(Map<String, TypeHierarchy> typesLineage) {
			for (Map.Entry<String, TypeHierarchy> type: typesLineage.entrySet()) {
				outputStream.print(type.getKey());
				outputStream.print(": ");
				// join puts " <- " between the tops names, for example "A <- B".
				outputStream.println(join(type.getValue().tops.toArray(new String[0]), " <- "));
			}
		}
		public void setStream(PrintStream outputStream) {
			this.outputStream = outputStream;
		}
		PrintStream outputStream = null;
		public String getName() {
			return "txt";
		}
		@Override
		public String toString() {
			return getName();
		}
	}

	private static class DotExport implements Visitor {
		private static class Edge {
			public final String source;
			public final String destination;

			public Edge(String source, String destination) {
				this.source = source;
				this.destination = destination;
			}
			/**
			 * Mixes both fields with the usual multiply-by-31 scheme and treats null as 0,
			 * matching equals so a HashSet merges identical source and destination pairs.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + ((destination == null) ? 0 : destination.hashCode());
				result = prime * result + ((source == null) ? 0 : source.hashCode());
				return result;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				Edge other = (Edge) obj;
				if (destination == null) {
					if (other.destination != null)
						return false;
				} else if (!destination.equals(other.destination))
					return false;
				if (source == null) {
					if (other.source != null)
						return false;
				} else if (!source.equals(other.source))
					return false;
				return true;
			}
		}

		public String getName() {
			return "dot";
		}

		@Override
		public String toString() {
			return getName();
		}

		/**
		 * Collecting edges in a set means a pair that appears in several lineages is printed once.
		 */
		public void accept(Map<String, TypeHierarchy> typesLineage) {
			Set<Edge> edges = new HashSet<Edge>();

			outputStream.println("digraph G {");

			// Nodes
			for(Map.Entry<String, TypeHierarchy> t: typesLineage.entrySet()) {
				// Entries with no tops (ancestors outside the type list) add no edge and get no node
				// line, though edges from other lineages may still point at them.
				if (t.getValue().tops.isEmpty()) {
					continue;
				}

				// Walks tops pairwise: with tops A, B, C it adds edges A to B and B to C; a
				// single-element tops adds no edge.
				Iterator<String> it = t.getValue().tops.iterator();
				String source = it.next();
				String destination = null;

				while(it.hasNext()) {
					destination = it.next();
					edges.add(new Edge(source, destination));
					source = destination;
				}

				// Node ids are the decimal hashCode of the type name, with the real name kept only
				// in the label; the edge lines below use the same ids.
				outputStream.println(String.format(
						"  \"%s\" [label=\"%s\"]",
						t.getKey().hashCode(),
						t.getKey()));
			}

			outputStream.println();
			for(Edge e: edges) {
				outputStream.println(String.format(
						"  \"%s\" -> \"%s\"",
						e.source.hashCode(),
						e.destination.hashCode()));
			}
			outputStream.println("}");
		}

		public void setStream(PrintStream outputStream) {
			this.outputStream = outputStream;
		}
		PrintStream outputStream = null;
	}

	/**
	 * Options may come in any order; the single argument that is not an option becomes the server
	 * URL, and a second one is rejected.
	 */
	public static void main(String[] args) {
		String username  = "creator";
		String password  = "";
		String url       = null;

		
		PrintStream defaultOutputStream = System.out;
		Visitor[] schemaVisitors = { new TxtExport(), new DotExport() };
		Visitor defaultPrinter = schemaVisitors[0];

		Visitor printer = defaultPrinter;
		PrintStream outputStream = defaultOutputStream;

		for (int i = 0; i < args.length; ++i) {
			if (args[i].equals("-u") || args[i].equals("--username")) {
				if (i + 1 >= args.length) {
					System.err.println("Error: option " + args[i] + " requires an argument.");
					System.exit(1);
				}
				username = args[++i];
			} else if (args[i].equals("-p") || args[i].equals("--password")) {
				if (i + 1 >= args.length) {
					System.err.println("Error: option " + args[i] + " requires an argument.");
					System.exit(1);
				}
				password = args[++i];
			} else if (args[i].equals("-w")  || args[i].equals("--writer")) {
				if (i + 1 >= args.length) {
					System.err.println("Error: option " + args[i] + " requires an argument.");
					System.exit(1);
				}
				++i;
				boolean found = false;
				for (Visitor v: schemaVisitors) {
					if (v.getName().equalsIgnoreCase(args[i])) { 
						printer = v;
						found = true;
						break;
					}
				}
				if (!found) {
					
					System.err.println("Error: unknown printer " + args[i]);
					System.exit(1);
				}
			} else if (args[i].equals("-o")  || args[i].equals("--output")) {
				if (i + 1 >= args.length) {
					System.err.println("Error: option " + args[i] + " requires an argument.");
					System.exit(1);
				}
				try {
					// The index is advanced inside the call, so the error message below names the
					// file argument rather than the option.
					outputStream = new PrintStream(new FileOutputStream(new File(args[++i])));
				} catch (Exception e) {
					System.err.println("Error: can not open file " + args[i] + ": " + e.getLocalizedMessage());
					System.exit(1);
				}

			} else if (args[i].equals("-h") || args[i].equals("--help")) {
				System.out.println(
						"NAME  com.dalvaza.codelibrary.connector.enovia.schemaexplorer.SchemaExplorer\n" +
								"\n" +
								"Create Enovia.xml from Enovia schema\n" +
								"\n" +
								"SYNOPSYS\n" +
								"    com.dalvaza.codelibrary.connector.enovia.EnoviaXMLGenerator\n" +
								"         [ -u user ] [ -p password ] [ -o file ] EnoviaURL\n" +
								"\n" +
								"DESCRIPTION\n" +
								"    EnoviaURL: URL of Enovia portail, example: http://localhost:8080/enovia\n" +
								"\n" +
								"OPTIONS\n" +
								"     -h --help\n" +
								"         Display this message and exit 0.\n" +
								"\n" +
								"     -u --username\n" +
								"         Username to connect to Enovia. Default value is 'creator'.\n" +
								"\n" +
								"     -p --password\n" +
								"         Password to connect to Enovia. Default value is ''.\n" +
								"\n" + 
								"     -w --writer\n" +
								"         Kind of output to be written, available: " + join(schemaVisitors, ", ") + ". Default is " + defaultPrinter.getName() + ".\n" +
								"\n" +
								"     -o --output\n" +
								"         Print output to file. Default value is standard output.\n" );
				System.exit(0);
			} else if (url != null) {
				System.err.println("Unexpected parameter: " + args[i]);
				System.exit(1);
			} else {
				url = args[i];
			}
		}

		// The stream is set before building, so a file opened with -o is created even if the
		// connection or build later fails.
		printer.setStream(outputStream);
		ExportClassHierarchy ech = new ExportClassHierarchy(url, username, password);
		ech.build();
		if (ech.typesLineage == null) {
			System.exit(1);
		}
		ech.export(printer);
	}

	/**
	 * Uses each element's toString, so for the visitors array it yields "txt, dot"; with one
	 * element no delimiter is added, and an empty array yields an empty result.
	 */
	public static String join(Object[] seq, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		if (seq.length > 0) {
			buffer.append(seq[0]);
		}
		for (int i = 1; i < seq.length; ++i) {
			buffer.append(delimiter);
			buffer.append(seq[i]);
		}
		return buffer.toString();
	}

}
