// Library example: the search host's part, for one field. It connects to ENOVIA (here the stand-in
// in stubs/, started with -Dmatrix.schema=stubs/schema.txt), loads the schema, expands the path
// "Part, from any relationship, to any type with attribute[Title]" against it, and prints the
// indexing scope that the field "related_title" needs.
import com.dalvaza.codelibrary.connector.enovia.ExportClassHierarchy;
import com.dalvaza.codelibrary.connector.enovia.RelationshipsGraph;
import com.dalvaza.codelibrary.connector.enovia.context.SafeContext;
import com.dalvaza.codelibrary.connector.enovia.context.SafeContextFactory;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Attribute;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.BusinessObject;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.Relationship;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.LeftLink;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RelationshipLinker.Edge;
import com.dalvaza.codelibrary.connector.enovia.mql.ast.binder.RightLink;
import com.dalvaza.codelibrary.connector.enovia.mql.visitor.BoTypeExpander;
import com.dalvaza.codelibrary.connector.enovia.mql.visitor.IndexingScopeDeducer;
import com.dalvaza.sxi.config.api.jpo.TransformContext;
import com.dalvaza.sxi.config.api.sdc.SDCObjectGraphConfig;

import java.util.Arrays;
import java.util.Map;

import matrix.db.Context;

import org.apache.log4j.Logger;

public class IndexingScopeExample {
  public static void main(String[] args) throws Exception {
    Context ctx = new Context("http://localhost:8080/enovia");
    ctx.setUser("creator");
    ctx.connect();
    SafeContext context = new SafeContextFactory().create(ctx, false, Logger.getLogger("example"));

    Map<String, ExportClassHierarchy.TypeHierarchy> h = ExportClassHierarchy.buildHierarchy(context.getContext());
    RelationshipsGraph graph = new RelationshipsGraph(context).withAttributes().withBOHierarchy(h);

    Relationship anyRelationship = new Relationship((Attribute) null);
    BusinessObject part = new BusinessObject(new LeftLink(Edge.From, anyRelationship));
    part.setTypes(Arrays.asList("Part"));
    new RightLink(Edge.To, anyRelationship).bind(new BusinessObject(new Attribute("attribute[Title]")));
    new BoTypeExpander(h, graph).expand(part);

    IndexingScopeDeducer deducer = new IndexingScopeDeducer(
        new TransformContext(new SDCObjectGraphConfig("sdc_", "physicalid", "Generic Arc")));
    deducer.scan(part, "Part", "related_title", "attribute[Title]");
    deducer.getIndexingScope().compile(h).print(System.out);
    context.shutdown();
  }
}
