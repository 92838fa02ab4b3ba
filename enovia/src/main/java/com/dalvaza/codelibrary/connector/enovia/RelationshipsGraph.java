/*
 * Builds an in-memory graph of relationship types and the business object types they connect, by
 * running one MQL schema listing through the context and parsing it line by line, then writes that
 * graph out as Graphviz DOT text. The constructor loads the graph at once; withAttributes and
 * withBOHierarchy can enrich it afterwards and return the same instance, so calls can be chained.
 * Both kinds of type live in two name-keyed maps shared by every method, and each name maps to a
 * single instance, so a BO reached through several relationships is one object. Every DOT writer
 * opens with prelude and closes with epilogue, and uses hashCode values as node identifiers.
 */
package com.dalvaza.codelibrary.connector.enovia;

import com.dalvaza.codelibrary.connector.enovia.context.SafeContext;
import com.dalvaza.codelibrary.connector.enovia.context.SafeContextFactory;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.apache.log4j.Logger;

public class RelationshipsGraph {

    /**
     * Loading happens here, so a failing MQL query or an unrecognised cardinality value is raised
     * by the constructor itself.
     */
    public RelationshipsGraph(SafeContext context) throws IOException, MatrixException {
        this.context = context;
        loadGraph();
    }

    /**
     * Draws relationships both as box nodes linked to their end types and as direct labelled edges
     * between business object types.
     */
    public void createDotGraph(Writer output) throws IOException, MatrixException {
        writeGraphRelAsNodeToFile(output);
    }
    
    /**
     * Draws only direct BO-to-BO edges, limited to relationships that touch the "Member List"
     * type.
     */
    public void createDotGraphBOOnly(Writer output) throws IOException, MatrixException {
        writeGraphToFileBoOnly(output);
    }
    
    public void creatorDotGraphRelatedTo(List<String> businessObjects){
        
    }

    /**
     * Only the exact strings "One" and "N" are accepted; any other text, including trailing
     * spaces, throws.
     */
    private static Cardinality toCardinality(String cardinality) {
        if (cardinality.equals("One"))
            return Cardinality.ONE;
        if (cardinality.equals("N"))
            return Cardinality.MANY;
        throw new RuntimeException("Unknown cardinality: " + cardinality);        
    }
    
    /**
     * Splits a comma list and trims each name, reusing the instance already in BOTypes or
     * registering a new one. For example, "Part, Document" yields two BOs, and a later "Document"
     * returns the same object.
     */
    private List<BO> getBOTypes(String botypes){
        List<BO> result = new ArrayList<BO>();
        for(String type : botypes.split(",")) {
            type = type.trim();
            BO bo = BOTypes.get(type);
            if(bo == null){
                bo = new BO(type);
                BOTypes.put(type, bo);
            }
            result.add(bo);
        }
        return result;        
    }
    
    /**
     * The DOT body must sit between prelude and epilogue, so the order of these four calls
     * matters.
     */
    private void writeGraphRelAsNodeToFile(Writer output) throws IOException{
        prelude(output);
        declareRelationships(output);
        declareBOTypesToRel(output);
        epilogue(output);
    }

    /**
     * The "Member List" entry itself is passed along too, but declareBOtoBo skips it unless a
     * relationship also has that name.
     */
    private void writeGraphToFileBoOnly(Writer output) throws IOException, MatrixException {
        prelude(output);
        List<String> rels = new ArrayList<String>();
        rels.add("Member List");
        BO person = BOTypes.get("Member List"); 
        for(Rel r : person.from){
            rels.add(r.name);
        }
        for(Rel r : person.to){
            rels.add(r.name);
        }
        declareBOtoBo(output,rels);
        epilogue(output);
    }
    
    private void prelude(Writer output) throws IOException {
        output.write("digraph G {\n");
    }

    /**
     * A relationship node's id is the plain String hash of its name, while a BO's id comes from
     * EnoviaType.hashCode. For a name "A" these give 65 and 96, so equal names do not merge the
     * two nodes.
     */
    private void declareRelationships(Writer output) throws IOException {
        for (Map.Entry<String, Rel> r : relationships.entrySet()) {
            final String relType = r.getKey();
            final Rel rel = r.getValue();
            output.write("  " + relType.hashCode() + " [shape=box,label=\"" + relType + "\"];\n");
            for (BO ft : rel.from.types)
                output.write("  " + ft.hashCode() + " -> " + relType.hashCode() + "\n");
            for (BO tt : rel.to.types)
                output.write("  " + relType.hashCode() + " -> " + tt.hashCode() + "\n");
        }
    }
    
    /**
     * Any value other than ONE prints as "n".
     */
    String toString(final Cardinality c) {
        switch(c) {
        case ONE:
            return "1";
        default:
            return "n";
        }
    }
    
    /**
     * Every from type is joined to every to type of each named relationship. A relationship with 2
     * from types and 3 to types yields 6 edges; unknown names are skipped.
     */
    private void declareBOtoBo(Writer output, List<String> relationships) throws IOException{
        Set<BO> bos = new HashSet<BO>();
        for (String relName : relationships) {
            final Rel rel = this.relationships.get(relName);
            if (rel == null) continue;
            final String tailLabel = "from["+toString(rel.from.arity)+"]";
            final String label = rel.name;
            final String headLabel = "to["+toString(rel.to.arity)+"]";

            for (BO from : rel.from.types) {
                bos.add(from);
                for (BO to : rel.to.types) {
                    output.write(
                        "  " + from.hashCode() + " -> " + to.hashCode()+ 
                        " [taillabel=\""+tailLabel+"\"," +
                        "headlabel=\""+headLabel+"\"," +
                        "label=\""+label+"\"]" +
                        "\n"
                    );
                    bos.add(to);
                }
            }
        }
        // Node labels are written after all edges, and the set makes each BO appear only once.
        for (BO bo: bos) {
            output.write("  " + bo.hashCode()+" [label=\""+bo.name+"\"]" +"\n");
        }
    }

    /**
     * Each BO gets a label node, then edges for the relationships it starts and the ones it ends.
     * A relationship whose both ends are listed types is therefore drawn twice, once from each
     * side.
     */
    private void declareBOTypesToRel(Writer output) throws IOException{
        for(Map.Entry<String, BO> b : BOTypes.entrySet()){
            final BO bo = b.getValue();
            output.write("  " + bo.hashCode()+" [label=\""+bo.name+"\"];\n");
            for(Rel rel : bo.from){
                final String tailLabel = "from["+toString(rel.from.arity)+"]";
                final String label = rel.name;
                final String headLabel = "to["+toString(rel.to.arity)+"]";

                for (BO dest : rel.to.types) {
                    output.write(
                        "  " + bo.hashCode() + " -> " + dest.hashCode()+ 
                        " [taillabel=\""+tailLabel+"\"," +
                        "headlabel=\""+headLabel+"\"," +
                        "label=\""+label+"\"]" +
                        "\n"
                    );
                }

            }
            // For relationships ending at this BO, the edge points back toward the from types,
            // with the tail and head labels swapped to match.
            for(Rel rel : bo.to){
                final String tailLabel = "to["+toString(rel.to.arity)+"]";
                final String label = rel.name;
                final String headLabel = "from["+toString(rel.from.arity)+"]";

                for (BO dest : rel.from.types) {
                    output.write(
                        "  " + bo.hashCode() + " -> " + dest.hashCode()+ 
                        " [taillabel=\""+tailLabel+"\"," +
                        "headlabel=\""+headLabel+"\"," +
                        "label=\""+label+"\"]" +
                        "\n"
                    );
                }

            }
        }
    }

    private void epilogue(Writer output) throws IOException {
        output.write("}\n");
    }
        
    /**
     * Matched with startsWith against the MQL listing, so the leading spaces must match the output
     * exactly.
     */
    private final String REL_DECL_PREFIX =        "relationship type   ";
    /**
     * The four-space indent marks property lines that belong to the latest relationship header.
     */
    private final String FROMCARD_DECL_PREFIX =   "    fromcardinality = ";
    private final String TOCARD_DECL_PREFIX =     "    tocardinality = ";
    private final String TOTYPES_DECL_PREFIX =    "    totype = ";
    private final String FROMTYPES_DECL_PREFIX =  "    fromtype = ";
    private final String KINDOF_DECL_PREFIX =     "    kindof = ";
    
    /**
     * Runs as a small state machine: rel holds the relationship from the latest header, and each
     * indented property line updates it. A relationship named only in a kindof line gets a
     * placeholder entry, which its own header later reuses.
     */
    private void loadGraph() throws IOException, MatrixException {
        final BufferedReader reader =
            new BufferedReader(new StringReader(getMQLStructure()));
        String line = null;
        Rel rel = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(REL_DECL_PREFIX)) {
                String relStr = line.substring(REL_DECL_PREFIX.length()).trim();
                rel = relationships.get(relStr);
                if (rel == null) {
                    rel = new Rel(relStr);
                    relationships.put(rel.name, rel);
                }
                continue;
            }
            // Property lines before the first header have no owner and are ignored.
            if (rel == null)
                continue;
             
            if (line.startsWith(FROMCARD_DECL_PREFIX)) {
                // The value is not trimmed before toCardinality, so it must match exactly.
                rel.from.arity = toCardinality(line.substring(FROMCARD_DECL_PREFIX.length()));
                continue;
            }
            if (line.startsWith(TOCARD_DECL_PREFIX)) {
                rel.to.arity = toCardinality(line.substring(TOCARD_DECL_PREFIX.length()));
                continue;
            }
            if (line.startsWith(TOTYPES_DECL_PREFIX)) {
                final List<BO> bos = getBOTypes(line.substring(TOTYPES_DECL_PREFIX.length()));
                for(BO b : bos){
                    // BO.to collects the relationships that can end at this type, and BO.from
                    // those that can start from it.
                    b.to.add(rel);
                }
                rel.to.types.addAll(bos);
                continue;
            }
            if (line.startsWith(FROMTYPES_DECL_PREFIX)) {
                final List<BO> bos = getBOTypes(line.substring(FROMTYPES_DECL_PREFIX.length()));
                for(BO b : bos){
                    b.from.add(rel);
                }
                rel.from.types.addAll(bos);
                continue;
            }
            if (line.startsWith(KINDOF_DECL_PREFIX)) {
                final String kindOfStr = line.substring(KINDOF_DECL_PREFIX.length()).trim();
                // A relationship listed as a kind of itself is ignored, so Super never points to
                // itself here.
                if (kindOfStr.equals(rel.name))
                    continue;
                Rel superRel = relationships.get(kindOfStr);
                if (superRel == null) {
                    superRel = new Rel(kindOfStr);
                    relationships.put(kindOfStr, superRel);
                }
                rel.Super = superRel;
            }

        }
    }

    /**
     * Opens a command on the context, runs the query, and always closes it in finally. Any
     * non-empty error text becomes a MatrixException; otherwise the trimmed result is returned.
     */
    private String MQLQuery(final String query) throws MatrixException {
        final MQLCommand cmd = new MQLCommand();
        cmd.open(context.getContext());
        try {
            cmd.executeCommand(context.getContext(), query);
            if (cmd.getError().length() != 0)
                throw new MatrixException(cmd.getError().trim());
            return cmd.getResult().trim();
        } finally {
            cmd.close(context.getContext());
        }
    }

    private String getMQLStructure() throws MatrixException {
        String query =
            "list relation * select fromcardinality tocardinality totype fromtype kindof";
        
        // This variant omits kindof, so relationships loaded through it keep a null Super.
        if (context.isV6R2009()) {
            query = 
                "list relation * select fromcardinality tocardinality totype fromtype";
        }
        return MQLQuery(query);
    }

    /**
     * Uses the same header-then-indented-lines scheme as loadGraph, with the header prefix built
     * from kindOfType, such as "business type   ". Names not yet in the map are created through
     * the builder, which also registers them.
     */
    private void inspectAttributes(final String kindOfType, final Map<String, ? extends EnoviaType> types,
        EnoviaTypeBuilder builder, String mqlOutput)
        throws MatrixException, IOException {
        final BufferedReader reader =
            new BufferedReader(new StringReader(mqlOutput));
        final String typeStart = kindOfType+" type   ";
        final String attributeStart = "    immediateattribute = ";
        String line = null;
        EnoviaType type = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(typeStart)) {
                String typeStr = line.substring(typeStart.length()).trim();
                type = types.get(typeStr);
                if (type == null)
                    type = builder.build(typeStr);
            } else if (type == null) {
                continue;
            }
            if (line.startsWith(attributeStart)) {
                if (type == null)
                    throw new RuntimeException("parse error: immediateattribute declared outside a type: " + line);
                final String attribute = line.substring(attributeStart.length()).trim();
                // Stored in the "attribute[name]" form that hasAttribute checks against.
                type.immediateAttributes.add("attribute["+attribute+']');
            }
        }
    }

    
    /**
     * Issues two extra MQL queries, one for business types and one for relationships; types met
     * only here are added to the maps.
     */
    public RelationshipsGraph withAttributes() throws MatrixException,IOException  {
        this.inspectAttributes("business", BOTypes, new EnoviaTypeBuilder() {
			@Override
			public EnoviaType build(String name) {
				BO bo = new BO(name);
				BOTypes.put(name, bo);
				return bo;
			}
        }, MQLQuery("list type * select immediateattribute"));
        this.inspectAttributes("relationship", relationships, new EnoviaTypeBuilder() {
            @Override
            public EnoviaType build(String name) {
            	Rel rel = new Rel(name);
            	relationships.put(name, rel);
            	return rel;
            }
        }, MQLQuery("list relationship * select immediateattribute"));
        return this;
    }
    
    /**
     * Throws the checked exception rather than returning null for a name that was never loaded.
     */
    public Rel getRelationship(final String relationshipType) throws UnknownRelationshipType {
        Preconditions.checkNotNull(relationshipType);
        Rel res = relationships.get(relationshipType);
        if(res == null){
            throw new UnknownRelationshipType(relationshipType);
        }
        return res;
    }
    
    public BO getBusType(final String typeName) throws UnknownBusinessObjectType {
        Preconditions.checkNotNull(typeName);
        BO res = BOTypes.get(typeName);
        if(res == null){
            throw new UnknownBusinessObjectType(typeName);
        }
        return res;
        
    }
    
    /**
     * Types with no hierarchy entry or with fewer than two entries in tops keep their current
     * Super.
     */
    public RelationshipsGraph withBOHierarchy(Map<String, ExportClassHierarchy.TypeHierarchy> boHierarchy)  {
        for (Map.Entry<String, BO> bo : BOTypes.entrySet()) {
            final String typeName = bo.getKey();
            final ExportClassHierarchy.TypeHierarchy th = boHierarchy.get(typeName);
            if (th == null) continue;
            if (th.tops.size() < 2) continue;
            // The second-to-last entry is used: for tops [X, Y, Z] the parent becomes Y.
            final String top = th.tops.get(th.tops.size()-2);
            // If that name is not a loaded type, Super is set to null.
            bo.getValue().Super = BOTypes.get(top);
        }
        return this;
    }

    private final SafeContext context;

    /**
     * Filled both by loadGraph and by withAttributes.
     */
    private final Map<String, BO> BOTypes = new HashMap<String, BO>();
    private final Map<String, Rel> relationships = new HashMap<String, Rel>();

    //////////////////////////////////////////////////////////////////////////
    // Class definitions
    //////////////////////////////////////////////////////////////////////////
    private enum Edge { FROM, TO }
    private enum Cardinality { ONE, MANY }

    /**
     * Describes one end of a relationship: its cardinality and the business object types allowed
     * there.
     */
    public static class Link {
        public Edge kind;
        public Cardinality arity;
        public List<BO> types = new ArrayList<BO>();
    }

    public static class EnoviaType {
        public EnoviaType(final String name) {
            this.name = name;
        }
        public final Set<String> immediateAttributes = new HashSet<String>();
        public final String name;
        
        public EnoviaType getSuper(){
            return this.Super;
        }
        
        /**
         * Walks this type and then each Super in turn, so an attribute declared on any ancestor
         * counts.
         */
        public boolean hasAttribute(String attribute) {
            // if attribute is not enovia identified then it is not checked
            // else any the property belongs to any this object, or one of its ancestors
            if(!attribute.startsWith("attribute[")) return true;
            
            for(EnoviaType et = this; et != null; et = et.Super){
                if(et.immediateAttributes.contains(attribute)){
                    return true;
                }
                // In the case of CAD objects, Enovia properties starts with the type 
                // ex ESBDrawing.description instead of attribute[description]
                // so we can check with the same methods for BO and CAD
                if(et.immediateAttributes.contains(attribute.replace(et.name+'.', ""))) {
                    return true;
                }
            }
            return false;
        }
        
/**
 * Based only on the name, so for a name "A" the value is 31 + 65 = 96; the DOT writers use it as
 * the node id.
 */
@Override
public int hashCode()
{
  final int prime = 31;
  int result = 1;
  result = prime * result + ((name == null) ? 0 : name.hashCode());
  return result;
}

        /**
         * Set by loadGraph for kindof and by withBOHierarchy; null ends the walk in hasAttribute.
         */
        EnoviaType Super = null;
    }

    public static class BO extends EnoviaType {
        public BO(String name) {
            super(name);
            
        }
        /**
         * Filled by loadGraph: to holds relationships that may end here, from those that may start
         * here.
         */
        public Set<Rel> to = new HashSet<Rel>();
        public Set<Rel> from = new HashSet<Rel>();
        
        @Override
        public String toString() {
            return name;
        }
    }

    public static class Rel  extends EnoviaType {
        public Rel(final String name) {
            super(name);
        }
        public Link from = new Link();
        public Link to = new Link();
    }


    /**
     * Connects with fixed credentials, builds the graph, and writes the BO-only DOT graph to a
     * file.
     */
    public static void main(String[] args) throws Exception, IOException {
        System.out.println("in main");
        Context ctx = new Context("http://matrix-host.example:7585/ecd2011x");
        ctx.setUser("sample-user");
        ctx.setPassword("PASSWORD_PLACEHOLDER");
        ctx.connect();
        ctx.start(false);
        System.out.println("Connected");
        final Logger logger = Logger.getLogger("create2Dot");
        final RelationshipsGraph rg =
            new RelationshipsGraph(new SafeContextFactory().create(ctx, false, logger));
        final BufferedWriter br =
            new BufferedWriter(new FileWriter("/tmp/schema2.dot"));

        // The writer is closed and the context shut down even if writing fails.
        try {
            rg.createDotGraphBOOnly(br);
        } finally {
            br.close();
            ctx.shutdown();
        }
        System.out.println("Done.");
    }
    /**
     * Lets inspectAttributes create and register a type of the right subclass for a name it has
     * not seen.
     */
    private interface EnoviaTypeBuilder {
        EnoviaType build(final String name);
    }

}
