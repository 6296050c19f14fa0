/*
 * Streams as XML the tree of cross-references around one PSML resource. process writes the
 * resource element, then outputXRefs resolves the document content and SAX-parses it with
 * XRefTreeHandler. That handler collects forward xrefs per fragment and reverse xrefs keyed by
 * fragment id, and at each fragment end it writes them and calls outputXRefs again for each target
 * or source, nesting that document's xrefs inside. All recursive calls share one XMLWriter, one
 * list of visited URI ids and a running xref counter, so the depth limits, the visited list and
 * the size cap together bound the tree. FindFragmentHandler parses a document only to check that a
 * requested fragment exists when its xref type is not followed.
 */
package com.obvavik.xref;

import com.obvavik.base.FoundationException;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.PublicAPI;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.base.xml.URIXMLPrinter;
import com.obvavik.base.xref.XRef;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.uri.URIErrorID;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XRefTreeLoader generator. 
 * 
 * The generator loads all the cross-reference trees information for a resource.
 *  
 * <p>You must specify the URIID to load the cross-reference information for as well
 * as the client group.
 * One can tweak various parameters.
 */
@Requires(uri=true, group=true, database=true)
@PublicAPI
public final class XRefTreeLoader implements Generator, SingleCheck {
  
  /**
   * Default cap on the number of xrefs collected across the whole tree when the xrefsize parameter
   * is absent.
   */
  private static final int MAX_NB_RESULTS = 500;
  /**
   * Upper bound for both requested depths; larger values are lowered to it, while smaller and
   * negative values pass unchanged.
   */
  private static final int MAX_DEPTH = 20;

  // ----------------------------------------------------------------------------------------------
  
  /**
   * @see com.obvavik.base.generator.SingleCheck#getPermissionCheck(com.obvavik.base.generator.GeneratorRequest)
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Access requires that the requesting group can view the requested URI.
    return new ViewURICheck(req.getGroup(), req.getURI());
  }

  /**
   * @see com.obvavik.base.generator.Generator#process(GeneratorRequest, GeneratorResponse)
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    
    URI uri = req.getURI();
    Group group = req.getGroup();
    // Forward xrefs are on and reverse xrefs are off unless the request says otherwise.
    boolean forward = req.getParameter(StandardParameters.forward, true);
    boolean reverse = req.getParameter(StandardParameters.reverse, false);
    boolean allfragments = req.getParameter(StandardParameters.allfragments, false);
    boolean duplicates = req.getParameter(StandardParameters.duplicates, false);
    String  properties_param = req.getParameter(StandardParameters.properties);
    // An absent properties parameter becomes an empty list, so the handler's contains checks copy
    // no property; types stays null, which the handler reads as every type.
    List<String> properties = properties_param == null ? new ArrayList<String>()
                                                       : Arrays.asList(Strings.split(properties_param, ','));
    String types_param = req.getParameter(StandardParameters.types);
    List<String> types = types_param == null ? null
                                             : Arrays.asList(Strings.split(types_param, ','));
    // Only xrefs of these types lead into the target's own content; for other types a requested
    // fragment is only checked for existence.
    String  followtypes_param = req.getParameter(StandardParameters.followtypes, "embed,transclude");
    List<String> followtypes = followtypes_param == null ? null
                                                         : Arrays.asList(Strings.split(followtypes_param, ','));
    String version = req.getParameter(StandardParameters.version);
    // Depths default to 0, which lists the resource's own xrefs without opening linked documents;
    // a depth of 2 adds two nested levels of linked documents below the top list.
    int forwarddepth = Long.valueOf(req.getParameter(StandardParameters.forwarddepth, 0L)).intValue();
    int reversedepth = Long.valueOf(req.getParameter(StandardParameters.reversedepth, 0L)).intValue();
    if (forwarddepth > MAX_DEPTH) {
      forwarddepth = MAX_DEPTH;
    }
    if (reversedepth > MAX_DEPTH) {
      reversedepth = MAX_DEPTH;
    }
    int xrefsize = Long.valueOf(req.getParameter(StandardParameters.xrefsize, MAX_NB_RESULTS)).intValue();
    xrefsize = DatabaseQuery.getMaxPageSize(xrefsize);
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    // External URIs are printed with their group-specific record when one exists; otherwise, and
    // for every internal URI, the plain printer is used.
    GroupForURI gfu = URIs.isExternal(uri) ? DatabaseQuery.getGroupForURI(db, group.getId(), uri.getId()) : null;
    if (gfu != null) {
      URIXMLPrinter.toXMLExternal(uri, gfu, xml, false);
    } else {
      URIXMLPrinter.toXML(uri, xml, false);
    }
    try {
      // The top-level call passes a null xreftype so the followtypes filter does not apply, plus a
      // fresh visited list and a counter of 0, so the returned count is the total for the whole
      // tree.
      int nb = outputXRefs(xml, db, group, uri, types, followtypes, null,
      		             version, forward, reverse, forwarddepth, reversedepth, 
      		             null, allfragments, duplicates, properties, new ArrayList<Long>(), 0, xrefsize);
      // The handlers stop accepting xrefs once the counter reaches the cap, so a total equal to
      // xrefsize marks a possibly truncated result.
      if (nb >= xrefsize) {
        xml.openElement("limitreached");
        xml.attribute("xrefs", xrefsize);
        xml.closeElement();
      }
    } catch (URIException e) {
      res.setError(GeneratorStatus.SERVER_ERROR, URIErrorID.UNABLE_TO_RETRIEVE_XREFS, e.getMessage());
      return;
    }
    // Closes the element left open by the URIXMLPrinter call above; everything outputXRefs writes
    // is opened and closed inside it.
    xml.closeElement();
  }
  
  /**
   * Generates the xml of the xrefs for the given URI.
   * 
   * @param xml             The XMLWriter to write to.
   * @param db              The database connection.
   * @param group           The current group.
   * @param uri             The current uri.
   * @param types           If present only gets links of the types listed, null if all.
   * @param followtypes     If present only recursively calls links with the types listed.
   * @param xreftype        The type of xref that was followed.
   * @param version         The version of the URI to be resolved.
   * @param forward         Output xrefs from this resource.
   * @param reverse         Output xrefs that point to this resource.
   * @param forwarddepth    The depth to get xrefs from this resource.
   * @param reversedepth    The depth to get xrefs that point to this resource.
   * @param fragmentid      If specified only process xrefs for that fragment.
   * @param allfragments    All fragments should be output, not just the resource fragment.
   * @param duplicates      Duplicated xrefs should be output, not just the first xref.
   * @param properties      List of properties to output.
   * @param alreadyDone     A list of the already done URIIDs.
   * @param currentCounter  The current number of xrefs we are up to.
   * @param maxSize         The maximum number of xrefs to collect.
   *
   * @return The number child xrefs that were output.
   * @throws URIException If the content cannot be resolved, parsed or written.
   */
  private static int outputXRefs(XMLWriter xml, Database db, Group group, URI uri,
  		                         List<String> types, List<String> followtypes, String xreftype, String version,
  		                         boolean forward, boolean reverse, int forwarddepth, int reversedepth, 
  		                         String fragmentid, boolean allfragments, boolean duplicates, List<String> properties,
  		                         List<Long> alreadyDone, int currentCounter, int maxSize) throws URIException {
    // Both directions exhausted, for example a forward child reached with forwarddepth -1 and
    // reversedepth -1, or a non-PSML resource yields no output and a count of 0.
    if ((forwarddepth < 0 && reversedepth < 0) || !URIRule.isPSML(uri)) {
      return 0;
    }
    // Content is resolved as the group sees it; a requested version selects the matching release,
    // and a failed release lookup becomes a URIException.
    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), group.getName());
    if (version != null) {
    	try {
        resolver.setReleaseId(XLinkRule.getValidRelease(db, uri, group, null, version));
      } catch (QueryFailedException e) {
        throw new URIException(e);
      }
    }
    InputStream in;
    try {
      in = resolver.getContent(db);
    } catch (URIException e) {
      throw new URIException("Unable to resolve content for URI ID: "+uri.getId()+ " Error: "+e.getMessage());
    }
    // Stays true when no fragment was requested, so fragmentnotfound is written only for a named
    // fragment that the parse did not see.
    boolean fragment_found = true;
    // Starts at the caller's counter so that, when nothing is parsed, the returned difference is
    // 0.
    int xrefcount = currentCounter;
    // Process xrefs based on type - only go deeper into content for the follow types
    if (xreftype == null || followtypes == null || followtypes.contains(xreftype)) {
      // Only go forward/reverse if not already gone through the uri at this fragment
      boolean goForward = forward && (forwarddepth > 0 || !alreadyDone.contains(uri.getId()));
      // A direction is expanded while its depth is above 0, or at depth 0 or below only on the
      // first visit of this URI; a later visit at exhausted depth writes an omitted element
      // instead.
      boolean goReverse = reverse && (reversedepth > 0 || !alreadyDone.contains(uri.getId()));
      // If we did not need to go forward/reverse tell caller so by outputting an omitted element
      if ((forward && forwarddepth <= 0 && alreadyDone.contains(uri.getId())) || 
      		(reverse && reversedepth <= 0 && alreadyDone.contains(uri.getId()))) {
        // The omitted element shows that the xrefs of an already visited URI were not repeated;
        // each requested direction gets a true or false attribute.
        try {
          xml.openElement("omitted");
          if (forward) {
            xml.attribute("forward", Boolean.toString(forwarddepth <= 0 && alreadyDone.contains(uri.getId())));
          }
          if (reverse) {
            xml.attribute("reverse", Boolean.toString(reversedepth <= 0 && alreadyDone.contains(uri.getId())));
          }
          xml.closeElement();          
        } catch (IOException ex) {
          throw new URIException("Failed to output omitted element: "+ex.getMessage());
        }
      }      
      // With duplicates on, the visited list never grows, so the omitted branch never fires and
      // only the depths and the size cap bound the recursion.
      if (!duplicates && !alreadyDone.contains(uri.getId())) {
        alreadyDone.add(uri.getId());
      }
      
      // Parse the PSML and process the xrefs and fragments
      XRefTreeHandler xhandler = new XRefTreeHandler(xml, db, group, uri, types, followtypes, version, goForward, 
                                                     goReverse, forwarddepth, reversedepth, fragmentid, allfragments, duplicates, 
                                                     properties, alreadyDone, currentCounter, maxSize);
      // Parsing drives all output for this URI: the handler writes the fragments, and the nested
      // calls run from its endElement callbacks.
      parsePSML(uri, in, xhandler);
      fragment_found = (fragmentid == null || xhandler.fragmentFound);
      // The handler's counter already includes every xref added by nested calls, so it is the new
      // running total.
      xrefcount = xhandler.counter;
    } else if (fragmentid != null) {
      // Find the correct fragment in the psml
      FindFragmentHandler xhandler = new FindFragmentHandler(fragmentid);
    	// The xref type is not followed, so the content is read only to check that the target
    	// fragment exists.
    	parsePSML(uri, in, xhandler);
    	fragment_found = xhandler.fragmentFound;
    } else {
      try {
        // Neither handler runs in this case, so the unread stream is only closed.
        in.close();
      } catch (IOException ex) {
        // Nothing was read from the content, so a failure to close it is not reported.
      }
    }
    if (!fragment_found) {
      try {
        // Could not find the required fragment in the document - output a fragmentnotfound element
        xml.openElement("fragmentnotfound");
        xml.attribute("id", fragmentid);
        xml.closeElement();
      } catch (IOException ex) {
        throw new URIException("Failed to output fragmentnotfound element: "+ex.getMessage());
      }
    }
    // Returns only the xrefs added by this call and the calls below it; for example, entering at
    // 10 with the handler ending at 14 returns 4.
    return xrefcount - currentCounter;
  }
  
  /**
   * Parses the PSML from the given inputstream.
   * 
   * @param uri     The URI of the document being parsed.
   * @param in      The inputstream to parse.
   * @param xhandler The ContentHandler to receive the XML from parsing the PSML.
   * 
   * @throws URIException If the content cannot be parsed or has parse errors.
   */
  public static void parsePSML(URI uri, InputStream in, ContentHandler xhandler) throws URIException {    
    // Errors reported by XMLHelpers.parse are gathered here, and any entry fails the call with a
    // URIException even when parsing itself completed.
    List<String> errors = new ArrayList<String>();
    try {
      XMLHelpers.parse(in, xhandler, errors, null);
    } catch (FoundationException e) {
      throw new URIException("Unable to parse content for URI ID: "+uri.getId()+ " Error: "+e.getMessage());
    }
    if (!errors.isEmpty()) {
      StringBuilder err = new StringBuilder();
      for (String e : errors) {
        // All reported errors are joined one per line into the exception message.
        err.append(e + "\n");
      }
      throw new URIException("Unable to parse content for URI ID: "+uri.getId()+ " Error: "+err.toString());
    }
  }
  
  /**
   * The SAX ContentHandler for processing PSML to find a fragment.
   * 
   */
  public static class FindFragmentHandler extends DefaultHandler {
    
    private static final String FRAGMENT_ELEMENT = "fragment";
    private static final String ID_ATTRIBUTE = "id";
    
    /**
     * The fragment id being searched for; it is compared against the id attribute of each
     * candidate element.
     */
    private final String fragmentId;
    private boolean fragmentFound = false;
    
    public FindFragmentHandler(String fragmentid) {
      this.fragmentId = fragmentid;
    }
    
    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
      // Any element whose local name ends in fragment counts, so a properties-fragment with the
      // requested id also matches.
      if (lName != null && (lName.endsWith(FRAGMENT_ELEMENT))) {
        String id = atts.getValue(ID_ATTRIBUTE);
        if (id != null && id.equals(fragmentId)) {
          // Once set, the flag stays true for the rest of the parse; outputXRefs reads it directly
          // after parsing.
          fragmentFound = true;
        }
      }
    }
  }

  /**
   * The SAX ContentHandler for processing PSML.
   * 
   */
  public static class XRefTreeHandler extends DefaultHandler {
  	
  	// Constants
  	private static final String DOCUMENTINFO_ELEMENT = "documentinfo";
  	private static final String LOCATOR_ELEMENT = "locator";
  	private static final String FRAGMENT_ELEMENT = "fragment";
  	private static final String PROPERTIES_FRAGMENT_ELEMENT = "properties-fragment";
  	private static final String PROPERTY_ELEMENT = "property";
  	private static final String VALUE_ELEMENT = "value";
  	private static final String XREF_ELEMENT = "xref";
  	private static final String BLOCKXREF_ELEMENT = "blockxref";
  	private static final String REVERSEXREF_ELEMENT = "reversexref";
  	private static final String IMAGE_ELEMENT = "image";
  	private static final String LABELS = "labels";
  	private static final String BLOCK_ELEMENT = "block";
  	private static final String INLINE_ELEMENT = "inline";
  	
  	
  	private static final String LABEL_ATTRIBUTE = "label";
  	private static final String NAME_ATTRIBUTE = "name";
  	private static final String DATATYPE_ATTRIBUTE = "datatype";
  	private static final String ID_ATTRIBUTE = "id";
  	private static final String URIID_ATTRIBUTE = "uriid";
  	private static final String FRAGMENT_ATTRIBUTE = "fragment";
  	
  	/**
  	 * Key used for the documentinfo element, so reverse xrefs read there outside any locator are
  	 * kept under a fixed fragment id.
  	 */
  	private static final String DEFAULT_FRAGMENT_ID = "default";
    
    // Variables
  	private final XMLWriter xml;
  	private final Database db;
  	private final Group group;
  	private final URI uri;
  	private final List<String> types;
  	private final List<String> followtypes;
  	private final String version;
  	
  	private final boolean forward;
  	private final boolean reverse;
  	private final int forwardDepth;
  	private final int reverseDepth;
  	/**
  	 * Running xref total shared along the recursion: it starts at the caller's value, grows by one
  	 * per accepted xref and by each nested call's return value, and is compared with size before
  	 * any new xref is accepted.
  	 */
  	private int counter;
  	private final int size;
  	/**
  	 * Visited URI ids shared by every handler in one request; outputXRefs adds to it, and the
  	 * handler only passes it on.
  	 */
  	private final List<Long> alreadyDone;
    
  	/**
  	 * Requested fragment id, or null to output every fragment.
  	 */
  	private final String includeFragmentId;
  	
  	private final boolean allFragments;
  	private final boolean duplicates;
  	
  	private final List<String> properties;
  	/**
  	 * Name of the property element currently open directly inside a properties-fragment, attached
  	 * to xrefs found within it; null elsewhere.
  	 */
  	private String property = null;
  	
    
  	// Processing Vars
  	private CharArrayWriter propertiesXml = new CharArrayWriter();
  	private XMLWriter propertiesWriter = null;
  	private boolean inProperty = false;
  	/**
  	 * Stack of open element names, pushed after start processing and popped before the label and
  	 * property checks in endElement, so peek gives the parent element in both places.
  	 */
  	private ArrayDeque<String> elements = new ArrayDeque<String>();
  	// Always map to list for repeated fragments
  	private Map<String, List<TreeXRef>> reverseXrefs = new HashMap<String, List<TreeXRef>>();
  	/**
  	 * Forward xrefs of the current fragment; a new list replaces it at each element whose name
  	 * ends in fragment.
  	 */
  	private List<TreeXRef> xrefs = null;
  	/**
  	 * Current fragment key: the fragment attribute inside a locator, default inside documentinfo,
  	 * the id of an element ending in fragment, and null after a locator or fragment ends. Reverse
  	 * xrefs and labels are stored under it, so those read under a locator with fragment x are
  	 * written when the element with id x ends.
  	 */
  	private String fragmentId = null;
  	/**
  	 * Labels text of each locator, keyed by its fragment attribute and written as the labels
  	 * attribute of the matching fragment.
  	 */
  	private Map<String, String> fragmentLabels = new HashMap<String, String>();
    /**
     * Labels of enclosing block elements, innermost first; a block without a label pushes none so
     * that pushes and pops stay matched.
     */
    private Deque<String> blockLabels = new ArrayDeque<String>();
    private Deque<String> inlineLabels = new ArrayDeque<String>();
  	/**
  	 * Non-null only while a labels element under a locator or a copied value element is open;
  	 * characters appends to it only then.
  	 */
  	private StringBuilder text = null;
  	
  	/**
  	 * Set when an element ending in fragment carries the requested id; otherwise outputXRefs
  	 * writes fragmentnotfound.
  	 */
  	private boolean fragmentFound = false;

    public XRefTreeHandler(XMLWriter xml, Database db, Group group, URI uri, List<String> types, 
    		             List<String> followtypes, String version, boolean forward, boolean reverse,
    		             int forwarddepth, int reversedepth, String fragmentid, boolean allfragments, 
    		             boolean duplicates, List<String> properties, List<Long> done, int counter, int size) {
      this.xml = xml;
      this.db = db;
      this.group = group;
    	this.uri = uri;
    	this.types = types;
    	this.followtypes = followtypes;
    	this.version = version;
    	this.forward = forward;
    	this.reverse = reverse;
    	this.forwardDepth = forwarddepth;
    	this.reverseDepth = reversedepth;
    	this.includeFragmentId = fragmentid;
    	this.allFragments = allfragments;
    	this.duplicates = duplicates;
    	this.properties = properties;
    	this.counter = counter;
    	this.size = size;
    	this.alreadyDone = done;
    	// propertiesWriter writes into propertiesXml, so endElement can read the copied properties
    	// with toString.
    	propertiesWriter = new XMLWriterImpl(propertiesXml);
    }
    
    
    @Override
    public void startElement(String uri, String lName, String qName, Attributes atts) throws SAXException {
    	if (LOCATOR_ELEMENT.equals(lName)) {
    		fragmentId = atts.getValue(FRAGMENT_ATTRIBUTE);
    	}
    	if (DOCUMENTINFO_ELEMENT.equals(lName)) {
    		fragmentId = DEFAULT_FRAGMENT_ID;
    	}
    	// Also matches properties-fragment and any other name ending in fragment, so each such
    	// element starts a new xref list and key.
    	if (lName != null && (lName.endsWith(FRAGMENT_ELEMENT))) {
    	  fragmentId = atts.getValue(ID_ATTRIBUTE);
        if (fragmentId != null && fragmentId.equals(includeFragmentId)){
          fragmentFound = true;
        }
        xrefs = new ArrayList<TreeXRef>();
    	}
  		// Reverse xrefs are read only under a fragment key, with reverse on and the cap not
  		// reached; the uriid attribute must parse as a long.
  		if (REVERSEXREF_ELEMENT.equals(lName) && fragmentId != null && reverse && counter < size) {
  			try {
  			  URI source = DatabaseQuery.getURIById(db, Long.parseLong(atts.getValue(URIID_ATTRIBUTE)));
          TreeXRef xref = new TreeXRef(source, fragmentId, atts);
          if (types == null || types.contains(xref.getType())) {
            List<TreeXRef> thexrefs = reverseXrefs.get(fragmentId);
            if (thexrefs == null) {
              thexrefs = new ArrayList<TreeXRef>();
              reverseXrefs.put(fragmentId, thexrefs);
            }
            thexrefs.add(xref);
            // Only xrefs that pass the types filter count toward the cap.
            counter++;
          }
        } catch (QueryFailedException e) {
          throw new SAXException("Unable to get source URI ID: "+atts.getValue(URIID_ATTRIBUTE)+ " Error: "+e.getMessage());
        } catch (NumberFormatException e) {
          throw new SAXException("reversexref attribute invalid uriid: "+atts.getValue(URIID_ATTRIBUTE));
        }
      }
  		// Forward links come from xref, blockxref and image elements; those marked
  		// unresolved="true" are skipped, and nothing is collected once counter reaches size.
  		if ((XREF_ELEMENT.equals(lName) || BLOCKXREF_ELEMENT.equals(lName) || IMAGE_ELEMENT.equals(lName)) && 
      		fragmentId != null && forward && counter < size && !"true".equals(atts.getValue("unresolved"))) {
    	  TreeXRef xref = null;
        try {
        	xref = new TreeXRef(this.uri, fragmentId, atts, lName, true, false);
        	if (types == null || types.contains(xref.getType())) {
            // The target is looked up before the xref is kept; a lookup failure aborts the parse
            // through a SAXException.
            xref.retrieveTargetWithURIID(db);
            xref.setProperty(property);
            // The label stacks are turned into strings now because they keep changing as the parse
            // continues.
            xref.setBlockLabels(blockLabels);
            xref.setInlineLabels(inlineLabels);
            xrefs.add(xref);
            counter++;
          }
      	} catch (FoundationException e) {
          throw new SAXException("Unable to get target URI ID: "+xref.getTargetURIId()+ " Error: "+e.getMessage());
        }
  		}
  		try {
  			// Get fragment labels
        if (LABELS.equals(lName) && LOCATOR_ELEMENT.equals(elements.peek())) {
          text = new StringBuilder();
        } else if (BLOCK_ELEMENT.equals(lName)) {
          String label = atts.getValue(LABEL_ATTRIBUTE);
          blockLabels.push(label != null ? label : "none");
        } else if (INLINE_ELEMENT.equals(lName)) {
          String label = atts.getValue(LABEL_ATTRIBUTE);
          inlineLabels.push(label != null ? label : "none");
    		} else if (PROPERTY_ELEMENT.equals(lName) && PROPERTIES_FRAGMENT_ELEMENT.equals(elements.peek())) {
    	    property = atts.getValue(NAME_ATTRIBUTE);
    		  // A property is copied only when the request names it and its datatype is not xref,
    		  // but its name is recorded either way so that xrefs inside it carry it.
    		  if (properties.contains(property) && !"xref".equals(atts.getValue(DATATYPE_ATTRIBUTE))) {
    		    propertiesWriter.openElement(lName);
    		    // Add all the attributes
    		    for (int i = 0; i < atts.getLength(); i++ ) {
    		      // Every attribute is copied, so the output property keeps its name, its datatype
    		      // and any other attributes.
    		      propertiesWriter.attribute(atts.getLocalName(i), atts.getValue(i));
    		    }
    		    inProperty = true;
    		  }
    	  } else if (VALUE_ELEMENT.equals(lName) && inProperty) {
    	    // Value elements are copied only inside a copied property, and their text is collected
    	    // until the end tag.
    	    propertiesWriter.openElement(lName);
    	    text = new StringBuilder();
    	  }
  		} catch (IOException ex) {
  			throw new SAXException("Failed to open element "+lName, ex);
  		}
  		// Pushed last so that the parent checks above still see the enclosing element on top of
  		// the stack.
  		elements.push(lName);
    }
    
    
    @Override
    public void endElement(String uri, String lName, String qName) throws SAXException {
    	try {
    		if (LOCATOR_ELEMENT.equals(lName)) {
    			// Leaving a locator clears the key; until the next key is set, reversexref and
    			// forward link elements are skipped.
    			fragmentId = null;
    		}
      	// Fragment ends, including properties-fragment, and the end of documentinfo are where the
      	// collected xrefs, labels and properties are written.
      	if (lName != null && (lName.endsWith(FRAGMENT_ELEMENT) || DOCUMENTINFO_ELEMENT.equals(lName))) {
      	  List<TreeXRef> reversexrefs = reverseXrefs.get(fragmentId);
          // Only output fragment if it ends in fragment and there are xrefs
          String properties = propertiesXml.toString();
      	  // A fragment is skipped when a different fragment was requested, except the documentinfo
      	  // default fragment while reverseDepth is 0 or more, or when it collected no xrefs of
      	  // either kind. For example, requesting fragment 3 skips fragment 2 but keeps default at
      	  // reverseDepth 0.
      	  if ((includeFragmentId != null && !fragmentId.equals(includeFragmentId)
      			  && (!DEFAULT_FRAGMENT_ID.equals(fragmentId) || reverseDepth < 0))
      			  || ((xrefs == null || xrefs.isEmpty()) && (reversexrefs == null || reversexrefs.isEmpty()))) {
      	  	// A skipped fragment is still written when it copied properties, so requested
      	  	// properties also appear for fragments without xrefs.
      	  	if (!properties.isEmpty()) {
      	  		// Add fragment if properties only
      	      xml.openElement(FRAGMENT_ELEMENT, true);
      	      xml.attribute(ID_ATTRIBUTE, fragmentId);
      	      String frag_labels = fragmentLabels.get(fragmentId);
      	      if (frag_labels != null) {
      	        xml.attribute(LABELS, frag_labels);
            }
      	      xml.writeXML(properties);
      	      xml.closeElement();
      	    }
      	  } else {
      	    xml.openElement(FRAGMENT_ELEMENT, true);
      	    xml.attribute(ID_ATTRIBUTE, fragmentId);
      	    String frag_labels = fragmentLabels.get(fragmentId);
            if (frag_labels != null) {
              xml.attribute(LABELS, frag_labels);
            }
            xml.writeXML(properties);
	        	if (xrefs != null) {
	        		for (TreeXRef xref : xrefs) {
	        		  // Each xref element stays open while its target's tree is written, so nested
	        		  // results appear inside the xref that led to them.
	        		  xref.xRefToPSML(xml, null, null);
								try {
									// A target is followed only inside the requested fragment,
									// when it exists and belongs to the group, and while
									// forwardDepth is 0 or more; the nested call gets forwardDepth
									// - 1 and reverse depth -1, so forward branches never turn
									// back into reverse.
									if (((includeFragmentId == null || fragmentId.equals(includeFragmentId)) 
											  && xref.getTargetURI() != null && URIRule.belongsToGroup(db, xref.getTargetURI().getId(), group.getName()))
											&& forwardDepth >= 0) {
	                  // The target fragment is passed on unless allFragments is set or it is
	                  // default, which limits the nested document to that fragment; adding the
	                  // returned count keeps counter in step.
	                  counter += outputXRefs(xml, db, group, xref.getTargetURI(), types, followtypes, xref.getType(), version, forward, 
												  reverse, forwardDepth - 1, -1, !allFragments && !DEFAULT_FRAGMENT_ID.equals(xref.getTargetFragment()) ? xref.getTargetFragment() : null, 
												  allFragments, duplicates, this.properties, alreadyDone, counter, size);
	                }
								} catch (DatabaseException e) {
								  throw new SAXException(e.getMessage());
								} catch (URIException e) {
								  throw new SAXException(e.getMessage());
								}
	        		  xml.closeElement();
	        		}
	        	}
	        	if (reversexrefs != null) {
	        		for (TreeXRef xref : reversexrefs) {
	        		  xref.reverseXRefToPSML(xml, null, null);
	        			try {
	                // Reverse sources are followed in the requested fragment, or in the default
	                // fragment while reverseDepth is 0 or more. No depth test is made here: at
	                // reverseDepth 0 the nested call receives -1 in both directions and returns 0
	                // at once.
	                if (((includeFragmentId == null || fragmentId.equals(includeFragmentId) || (fragmentId.equals(DEFAULT_FRAGMENT_ID) && reverseDepth >= 0))
	                		 && xref.getSourceURI() != null && URIRule.belongsToGroup(db, xref.getSourceURI().getId(), group.getName()))) {
	                	// The nested call gets forward depth -1, so reverse branches only continue
	                	// in reverse.
	                	counter += outputXRefs(xml, db, group, xref.getSourceURI(), types, followtypes, xref.getType(), version, forward,
	                			                   reverse, -1, reverseDepth - 1, !allFragments && !DEFAULT_FRAGMENT_ID.equals(xref.getSourceFragment()) ? xref.getSourceFragment() : null, 
	                			                   allFragments, duplicates, this.properties, alreadyDone, counter, size);
	                }
	        		  } catch (DatabaseException e) {
	        		    throw new SAXException(e.getMessage());
	        		  } catch (URIException e) {
                  throw new SAXException(e.getMessage());
                }
	        		  xml.closeElement();
	        		}
	        	}
	        	xml.closeElement();
      	  }
      	  // Clearing the key and the properties buffer keeps one fragment's output from leaking
      	  // into the next.
      	  fragmentId = null;
      	  propertiesXml.reset();
      	}
    	} catch (IOException e) {
    		throw new SAXException(e.getMessage());
    	}
    	// Popped here so the checks below see the parent of the closing element.
    	elements.pop();
      try {
        if (LABELS.equals(lName) && LOCATOR_ELEMENT.equals(elements.peek())) {
          // Labels are stored under the locator's fragment key, which is still set because the
          // locator itself has not ended yet.
          fragmentLabels.put(fragmentId, text.toString());
          text = null;
        } else if (BLOCK_ELEMENT.equals(lName)) {
          blockLabels.pop();
        } else if (INLINE_ELEMENT.equals(lName)) {
          inlineLabels.pop();
        } else if (PROPERTY_ELEMENT.equals(lName)) {
          property = null;
          // Only a copied property has an open element in propertiesWriter to close.
          if (inProperty) {
            propertiesWriter.closeElement();
            inProperty = false;
          }
        } else if (VALUE_ELEMENT.equals(lName)&& inProperty) {
          // The collected text is written as the value's content before the value element is
          // closed.
          propertiesWriter.writeText(text.toString());
          text = null;
          propertiesWriter.closeElement();
        }
      } catch (IOException ex) {
        throw new SAXException("Failed to close element "+lName, ex);
      }    	
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text is kept only between the start and end of a labels element or a copied value element.
      if (text != null) {
        text.append(ch, start, length);
      }
    }
    
    /**
     * XRef that also carries the enclosing property name and the block and inline labels, written
     * as extra attributes on the element the inherited writer leaves open.
     */
    private class TreeXRef extends XRef {
      private String property = null;
      
      private String blockLabels = null;
      
      private String inlineLabels = null;
      
      public TreeXRef (URI source, String fragment, Attributes atts, String type, boolean readId, boolean ignoreURIID) {
        super(source, fragment, atts, type, readId, ignoreURIID);
      }
      
      public TreeXRef (URI source, String fragment, Attributes atts) {
        super(source, fragment, atts);
      }
      
      public void setProperty(String property) {
        this.property = property;
      }
      
      /**
       * Joins the stack from innermost outward: for a block labelled b inside one labelled a the
       * result is b,a. An empty stack leaves null, so no attribute is written.
       */
      public void setBlockLabels(Deque<String> block) {
        this.blockLabels = null;
        if (block == null) return;
        Iterator<String> labeli = block.iterator();
        while (labeli.hasNext()) {
          if (this.blockLabels != null) {
            this.blockLabels = this.blockLabels + "," + labeli.next();
          } else {
            this.blockLabels = labeli.next();
          }
        }
      }
      
      /**
       * Joins the inline label stack the same way as setBlockLabels, innermost first, leaving null
       * for an empty stack.
       */
      public void setInlineLabels(Deque<String> inline) {
        this.inlineLabels = null;
        if (inline == null) return;
        Iterator<String> labeli = inline.iterator();
        while (labeli.hasNext()) {
          if (this.inlineLabels != null) {
            this.inlineLabels = this.inlineLabels + "," + labeli.next();
          } else {
            this.inlineLabels = labeli.next();
          }
        }
      }
      
      /**
       * The attributes are added after the inherited call, so that call must leave the xref
       * element open; endElement closes it after any nested output.
       */
      public void xRefToPSML(XMLWriter xml, Database db, Long contextGroupID) throws IOException {
    	  xRefToPSML(xml, db, contextGroupID, false);
    	  if (this.blockLabels != null) {
    	    xml.attribute("blocklabels", this.blockLabels);
    	  }
    	  if (this.inlineLabels != null) {
          xml.attribute("inlinelabels", this.inlineLabels);
        }
    	  if (this.property != null) {
    	    xml.attribute(PROPERTY_ELEMENT, this.property);
    	  }
      }
      
      /**
       * Besides the block and inline labels, adds the source URI's labels when it has any.
       */
      public void reverseXRefToPSML(XMLWriter xml, Database db, Long contextGroupID) throws IOException {
    	  reverseXRefToPSML(xml, db, contextGroupID, false);
    	  URI uri = this.getSourceURI();
    	  if (uri != null) {
    	    String urilabels = uri.getLabels();
    	    if (urilabels != null) {
    	      xml.attribute("urilabels", urilabels);
    	    }
    	  }
  	    if (this.blockLabels != null) {
          xml.attribute("blocklabels", this.blockLabels);
        }
        if (this.inlineLabels != null) {
          xml.attribute("inlinelabels", this.inlineLabels);
        }
      }
    }

  }
}
