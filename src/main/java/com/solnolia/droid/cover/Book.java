/*
 * Turns an EPUB document into book metadata and an ordered chapter list. On construction it
 * restores earlier results from an ecache.xml properties file in the book's work directory.
 * Otherwise load() unzips the document's bytes into that directory. It then reads container.xml to
 * find the OPF package, takes Dublin Core metadata, the cover and the manifest from it, reads the
 * NCX for navigation titles and anchors, and walks the spine to build Chapter entries with
 * estimated lengths. The parsed state, including three compliance flags, is then written to
 * ecache.xml so a later construction can skip extraction and parsing.
 */
package com.solnolia.droid.cover;

import android.net.Uri;
import android.text.Html;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.ObjectEncoder;
import com.solnolia.droid.util.Logger.AppLog;
import com.solnolia.droid.data.model.YomuDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Book 
{
	// Exportable Meta
	public String title;
	public String creator;
	public String creatorFileAs;
	public String date;
	public String publisher;
	public String source;
	public String description;
	public String language;
	public String rights;
	/**
	 * Path of the cover image relative to the work directory, built from the OPF folder and the
	 * manifest href; empty when no image item matched.
	 */
	public String cover;
	public String identifier;
	
	// Statistical Meta
	public long totalLength;

	// Our Used Stuff
	public String baseUri;
	
	/**
	 * Filled in spine order by parseBook or replaced from the cache; while it is still null,
	 * getChapter and findChapter throw NullPointerException.
	 */
	public ArrayList<Chapter> chapters;
	
	/**
	 * Compliance flags set by computeStats, written to the cache and read back by restoreCache.
	 */
	private boolean standardMeta;
	private boolean standardSpine;
	private boolean standardToc;
	
	/**
	 * True once the cache was read or a full parse finished; load() then does nothing.
	 */
	public boolean loaded;
	private YomuDocument document;
	
	/**
	 * The cache is tried first so that a book seen before needs no unzip; with autoload, load()
	 * still runs but returns at once when the cache restore succeeded.
	 */
	public Book(YomuDocument document, boolean autoload)
	{
		this.document = document;
		this.loaded = false;

		// Fast-load up
		File fcache = new File(getWorkDir(), "ecache.xml");
		if (fcache.exists()) {
			loaded = restoreCache();
		}

		// Slow-full load
		if (autoload) {
			load();
		}
	}
	
	/**
	 * Extraction must come first because parseBook reads only files in the work directory; a
	 * failed extract or parse leaves loaded false, so a later call tries again.
	 */
	public void load() 
	{
		if (loaded) { return; }
		
		// Parse fully. Uses the extracted epub.
		boolean extracted = extract();
		if (extracted) {
			loaded = parseBook();
		}
	}
	
	/**
	 * Root folder holding one extracted work directory per document, created on demand under the
	 * app's internal files dir.
	 */
	public static File getEpubDir()
    {
        File appDir = new File(YomuApp.getAppContext().getFilesDir(), "EPub");
        if (! appDir.isDirectory()) {
            appDir.mkdirs();
        }
        
        return appDir;
    }
	
	/**
	 * Deletes every extracted book together with its ecache.xml, and only logs errors; Book
	 * objects already created keep their in-memory fields.
	 */
	public static void clearCache()
    {
        try
        {
            File appDir = new File(YomuApp.getAppContext().getFilesDir(), "EPub");
            if (appDir.exists())
            {
                FileUtils.deleteFile(appDir);
            }
        }
        catch (Exception e)
        {
        	AppLog.logError("EPub", "clear", e);
        }
    }

	public Chapter getChapter(int index)
	{
		// Return the chapter with given index
		return chapters.get(index);
	}
	
	/**
	 * Linear search in list order; anchors compare ignoring case, and chapters without an anchor
	 * hold an empty string, so pass "" to find them.
	 */
	public Chapter findChapter(int spineIndex, String anchor)
	{
		// Select the chapter with matching spine index and anchor
		for (Chapter chapter : chapters)
		{
			if (chapter.spineIndex == spineIndex && chapter.anchor.equalsIgnoreCase(anchor)) {
				return chapter;
			}
		}
		return null;
	}
	
	// **
	// Helper Methods
	
	private boolean extract()
	{
		// Deleting the old work directory also removes any ecache.xml, so a fresh parse must
		// follow. The bytes go through a temporary file in the cache dir because unzipArchive
		// takes a File; any failure is logged and reported as false.
		try
        {
			// Prepare our container directory...
        	File folder = new File(getWorkDir());
        	if (folder.exists()) {
        		FileUtils.deleteFile(folder);
        	}

        	// Copy epub stream to cache
        	ByteArrayInputStream stream = new ByteArrayInputStream(document.loadDocumentFile());
            File tempFile = new File(YomuApp.getAppContext().getCacheDir(), "extract.epub");
            if (tempFile.exists()) {
            	tempFile.delete();
            }
            
            // ..unzip to workdir
            FileUtils.copyStreamToFile(stream, tempFile);
            FileUtils.unzipArchive(tempFile, folder);
            
            // ..remove temporary epub
            tempFile.delete();
            return true;
        }
        catch (Exception e)
        {
        	AppLog.logError("EPub", "extract", e);
        }
		return false;
	}
	
	/**
	 * Returns true only when container, OPF, NCX and every spine file were read; any exception in
	 * those steps, including a path that resolveInside rejects, aborts the whole parse. Writing
	 * the cache is separate: its failure is logged, but the parse still counts as successful.
	 */
	private boolean parseBook()
    {
        try
        {
			// Initialize XML stuff?
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because every lookup below uses getElementsByTagNameNS
			// with the container, OPF, Dublin Core or NCX namespace URI.
			dbf.setNamespaceAware(true);
			try {
				// Do not resolve external entities of untrusted documents
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Not every parser supports these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Helpers
			String UNDEF = YomuApp.getStringById(R.string.dta_undef);
			
			// Base paths, shortcuts
			String workdir = getWorkDir();

			// - 0. Find OPF path using container.xml
			File fcont = new File(workdir, "/META-INF/container.xml");
			if (! fcont.exists()) {
				return false;
			}
			
			String authdir = "";
			String opfpath = "";
			String opfdirs = "";
			
			// - reload: container.xml
			Document xcont = db.parse(fcont);
			
			// - extract: Find OPF path
			Node cnroot = findElement(xcont, "rootfile", "urn:oasis:names:tc:opendocument:xmlns:container");
			// Takes full-path from the first rootfile; a missing attribute gives "", which
			// resolves to the work directory itself and is rejected by resolveInside.
			opfpath = getAttrValue(getAttr(cnroot, "full-path", null));
			
			// - extract: Basic position information
			File flist = resolveInside(workdir, opfpath, workdir);
			if (! flist.exists()) {
				return false;
			}
			// authdir becomes the absolute folder of the OPF file, e.g. full-path
			// OEBPS/content.opf gives <workdir>/OEBPS; NCX and spine hrefs are resolved against
			// it.
			authdir = flist.getPath();
			authdir = authdir.substring(0, authdir.lastIndexOf("/"));
			
			// - OPF directory for further references
			if (opfpath.indexOf("/") > 0) { 
				// opfdirs keeps the same folder relative to the work directory (OEBPS in that
				// example) and is used only for the cover path; an OPF at the archive root leaves
				// it empty.
				opfdirs = opfpath.substring(0, opfpath.lastIndexOf("/"));
			}
			// A file: URI of the OPF folder ending in a slash, so relative hrefs can be appended
			// to it.
			baseUri = Uri.fromFile(new File(authdir)).toString() + "/";
			
			// 1. Open OPF and store importants for later
			Document opf = db.parse(flist);
			
			// - get OPF meta: Title
			Node mntitle = findElement(opf, "title", "http://purl.org/dc/elements/1.1/");
			this.title = getText(mntitle);
			
			// - get OPF meta: Author
			Node mncreator = findElementByAttr(opf, "creator", "http://purl.org/dc/elements/1.1/", "role", "http://www.idpf.org/2007/opf", "aut");
			// findElementByAttr returns the first creator whose opf:role contains aut, else the
			// first creator of any role.
			this.creator = getText(mncreator);
			
				// file-as falls back to the creator name when the opf:file-as attribute is absent.
				Attr mncreatorFileAs = getAttr(mncreator, "file-as", "http://www.idpf.org/2007/opf");
				this.creatorFileAs = (mncreatorFileAs != null) ? getAttrValue(mncreatorFileAs) : this.creator;
			
			// Prefers a dc:date whose opf:event contains original, otherwise the first date.
			Node mndate = findElementByAttr(opf, "date", "http://purl.org/dc/elements/1.1/", "event", "http://www.idpf.org/2007/opf", "original");
			this.date = getText(mndate);
			
			Node mnpublisher = findElement(opf, "publisher", "http://purl.org/dc/elements/1.1/");
			this.publisher = getText(mnpublisher);
			
			Node mnsource = findElement(opf, "source", "http://purl.org/dc/elements/1.1/");
			this.source = getText(mnsource);
			
			Node mndesc = findElement(opf, "description", "http://purl.org/dc/elements/1.1/");
				// The description keeps its raw trimmed text content, without the HTML decoding
				// that getText applies.
				this.description = (mndesc != null) ? mndesc.getTextContent().trim() : "";
			
				Node mnidentifier = findElement(opf, "identifier", "http://purl.org/dc/elements/1.1/");
				// Identifier and language use the localized undefined marker when missing or
				// blank; the other fields fall back to an empty string.
				this.identifier = getTextOr(mnidentifier, UNDEF);
			
				Node mnlanguage = findElement(opf, "language", "http://purl.org/dc/elements/1.1/");
				this.language = getTextOr(mnlanguage, UNDEF);
			
			Node mnrights = findElement(opf, "rights", "http://purl.org/dc/elements/1.1/");
			this.rights = getText(mnrights);
			
				// - OPF parse: Cover
				this.cover = "";
				String coverId = null;
				
				// A cover is declared by a meta named cover whose content is the manifest id; when
				// no meta has such a name the first meta is returned, and its content is used as
				// coverId.
				Node mncover = findElementByAttr(opf, "meta", "http://www.idpf.org/2007/opf", "name", null, "cover");
				Attr mnaid = getAttr(mncover, "content", null);
				if (mnaid != null) {
					coverId = getAttrValue(mnaid);
				}
			
				NodeList items = opf.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "item");
				if (items != null && items.getLength() > 0) 
				{
					for (int ii = 0; ii < items.getLength(); ii++)
					{
						Node item = items.item(ii);
						if (! item.hasAttributes()) {
							continue;
						}
						
						Attr itemid = getAttr(item, "id", null);
						Attr itemtype = getAttr(item, "media-type", null);
						Attr itemhref = getAttr(item, "href", null);
					
						// Also accept image items whose id merely contains "cover"
						if ((itemid != null && (itemid.getValue().equals(coverId) || itemid.getValue().contains("cover"))) &&
							(itemtype != null && itemtype.getValue().contains("image")) &&
							(itemhref != null)) 
						{
							// The first manifest item that has an href, an image media type, and
							// an id equal to coverId or containing cover wins, e.g. id cover-image
							// with image/jpeg.
							File fcover = new File(opfdirs, getAttrValue(itemhref));
							// Called only so it throws when the cover path leaves the work
							// directory; its File is not kept, and the stored cover stays
							// relative.
							resolveInside(workdir, fcover.getPath(), workdir);
							this.cover = fcover.getPath();
							break;
						}
					}
				}
			
			// - OPF parse: Collect manifest
			HashMap<String, String> manifest = new HashMap<String, String>();
			
			NodeList manifestItems = opf.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "item");
			for (int mi = 0; mi < manifestItems.getLength(); mi++) 
			{
				Node mitem = manifestItems.item(mi);
				String mitemId = getAttrValue(getAttr(mitem, "id", null));
				String mitemHref = getAttrValue(getAttr(mitem, "href", null));
				String mitemType = getAttrValue(getAttr(mitem, "media-type", null));
				
				manifest.put(mitemId, mitemHref);

				// Any item with the NCX media type is also stored under ncx_mt, so the NCX is
				// found even when its id is not ncx; a missing media-type reads as "" and never
				// matches.
				if (mitemType.equalsIgnoreCase("application/x-dtbncx+xml")) {
					manifest.put("ncx_mt", mitemHref);
				}
			}
			
			// - OPF parse: ncx filename
			String ncxhref = (manifest.containsKey("ncx")) ? manifest.get("ncx") : manifest.get("ncx_mt");
			File fncx = resolveInside(authdir, ncxhref, workdir);
			
			// 2. Parse NCX for title positions and anchors
			Document ncx = db.parse(fncx);
			
			HashMap<String, ArrayList<HashMap<String, String>>> spineAnchors = new HashMap<String, ArrayList<HashMap<String, String>>>();
			
			// Every navPoint at any depth is visited in document order, so nested entries become
			// chapters too, grouped by the file they point into.
			NodeList navPoints = ncx.getElementsByTagNameNS("http://www.daisy.org/z3986/2005/ncx/", "navPoint");
			for (int ni = 0; ni < navPoints.getLength(); ni++) 
			{
				Node navPoint = navPoints.item(ni);
				// findChildElement searches all descendants, so for a parent navPoint it returns
				// the first content in document order, which is its own when written before its
				// nested navPoints.
				Node content = findChildElement(navPoint, "content", "http://www.daisy.org/z3986/2005/ncx/");
				
				if (content != null) 
				{
					// src is split at #, e.g. text/ch1.html#s2 gives file text/ch1.html and anchor
					// s2; without # the anchor is empty.
					String[] contentSrc = getAttrValue(getAttr(content, "src", null)).split("#");
					String textsrc = contentSrc[0];
					String anchor = (contentSrc.length > 1) ? contentSrc[1] : "";
					
					Node textNode = findChildElement(navPoint, "text", "http://www.daisy.org/z3986/2005/ncx/");
					String text = getText(textNode);
					
					// Entries for the same file are appended in NCX order, and that order later
					// becomes their subIndex.
					ArrayList<HashMap<String, String>> anchors = spineAnchors.get(textsrc);
					if (anchors == null) {
						anchors = new ArrayList<HashMap<String, String>>();
						spineAnchors.put(textsrc, anchors);
					}

					HashMap<String, String> anchorItem = new HashMap<String, String>();
					anchorItem.put("href", textsrc);
					anchorItem.put("anchor", anchor);
					anchorItem.put("title", text);
					anchors.add(anchorItem);
				}
			}

			// 3. Finalize structures
			this.chapters = new ArrayList<Chapter>();
			
			// spineIndex counts itemrefs, while navIndex counts created chapters across the whole
			// book.
			int spineIndex = 0;
			int spineTotalLength = 0;

			int navIndex = 0;
			
			NodeList itemrefs = opf.getElementsByTagNameNS("http://www.idpf.org/2007/opf", "itemref");
			for (int ri = 0; ri < itemrefs.getLength(); ri++) 
			{
				Node itemref = itemrefs.item(ri);
				
				String idrefAttr = getAttrValue(getAttr(itemref, "idref", null));
				// A spine idref without a manifest entry gives a null href, which makes
				// resolveInside throw and fails the whole parse.
				String href = manifest.get(idrefAttr);
				
				File fspine = resolveInside(authdir, href, workdir);
				String spinePath = fspine.getPath();
				
				// Load text to calculate section length :(
				// ..Lets hope they are XHTML and not too
				// ..blatant heterogenic
				String spineText = FileUtils.readText(fspine);
				// The raw file's character count, markup included, so lengths are estimates only.
				int spineLength = spineText.length();
				spineTotalLength += spineLength;
				
				/*
				 * + NCX:
				 *      Combine href and anchor to a chapter entry, when available
				 *      Otherwise just use the href
				 *      
				 * <navPoint ..>
				 *   <navLabel>
				 *	   <text>BLA</text>
				 *     </navLabel>
				 *     <content src="text/foo.html#spot"/>
				 *   </navPoint>	
				 */
				
				ArrayList<HashMap<String, String>> anchors = spineAnchors.get(href);
				// The key is the manifest href, so this matches only when the NCX src before # is
				// the identical string.
				if (anchors != null)
				{
					int anchorCount = anchors.size();
					// Integer division splits the file length evenly, e.g. 10000 characters and 3
					// anchors give 3333 each, dropping the remainder; anchorCount is never zero
					// because a list exists only after an entry was added.
					int anchorLength = spineLength / anchorCount;
					
					int anchorIndex = 0;
					for (int ai = 0; ai < anchors.size(); ai++)
					{
						HashMap<String, String> ancItem = anchors.get(ai);
						
						String chapterTitle = ancItem.get("title");
						String anchor = ancItem.get("anchor");
						
						Chapter chapterObj = new Chapter(navIndex, spineIndex, anchorIndex, chapterTitle, spinePath, anchor, anchorLength);
						chapters.add(chapterObj);
						
						navIndex++;
						anchorIndex++;
					}
				}
				else
				{
					/*
					 * 4. Section has no anchors:
					 *      Use the section path as href and empty title.
					 *      
					 * <itemref idref="p-cover"/>
					 * <itemref idref="cimage"/>
					 * <itemref idref="item_1"/>
					 * <itemref idref="p-028"/>
					 */
					
					Chapter chapterObj = new Chapter(navIndex, spineIndex, 0, "", spinePath, "", spineLength);
					// A spine file without NCX entries becomes one untitled chapter with subIndex
					// 0 and the full length, so each itemref yields at least one chapter.
					chapters.add(chapterObj);

					navIndex++;
				}
				
				spineIndex++;
			}
			
			// Orders by spine position, then subIndex, the same keys the loop assigned.
			Collections.sort(chapters, new ChapterOrder());
			this.totalLength = spineTotalLength;
			// Needs chapters, title and creator set, so it runs after the loop and before the
			// cache that stores its flags is written.
			computeStats();
			

			try
			{
				// x. Store the spine into file 
				Properties ecache = new Properties();
				ecache.setProperty("epub_base", this.baseUri);
				
				// Exportable Meta
				ecache.setProperty("meta_title", this.title);
				ecache.setProperty("meta_creator", this.creator);
				ecache.setProperty("meta_creator_fa", this.creatorFileAs);
				ecache.setProperty("meta_date", this.date);
				ecache.setProperty("meta_publisher", this.publisher);
				ecache.setProperty("meta_source", this.source);
				ecache.setProperty("meta_description", this.description);
				ecache.setProperty("meta_language", this.language);
				ecache.setProperty("meta_rights", this.rights);
				ecache.setProperty("meta_identifier", this.identifier);
				ecache.setProperty("meta_cover", this.cover);
				
				// Statistical Meta
				ecache.setProperty("stat_length", String.valueOf(this.totalLength));
				
				// Standard Compliance Tests
				ecache.setProperty("standard_meta", String.valueOf(this.standardMeta));
				ecache.setProperty("standard_spine", String.valueOf(this.standardSpine));
				ecache.setProperty("standard_toc", String.valueOf(this.standardToc));

				// Spine (TOC)
				ecache.setProperty("spine", ObjectEncoder.serialize(this.chapters));
				
				// This name must match the one checked in the constructor and read by
				// restoreCache.
				File fcache = new File(getWorkDir(), "ecache.xml");
				try (FileOutputStream fos = new FileOutputStream(fcache)) {
					ecache.storeToXML(fos, null);
				}
			}
			catch (Exception e)
			{
				AppLog.logError("EPub", "persist", e);
			}
			
			return true;
        }
        catch (Exception e)
        {
        	AppLog.logError("EPub", "parse", e);
        	
        	return false;
        }
    }

	private void computeStats()
	{
		// 1. Meta
		standardMeta = true;
		// Metadata counts as standard only when both title and creator are non-blank.
		if (title.trim().length() <= 0 || creator.trim().length() <= 0) {
			standardMeta = false;
		}
		
		// 2. Spine/Pages
		standardSpine = true;
		// A spine with one chapter or none is marked non-standard.
		if (chapters == null || chapters.size() <= 1) {
			standardSpine = false;
		}
		
		// 3. TOC
		standardToc = true;
		int chTitled = 0;
		for (Chapter chapter : chapters)
		{
			if (chapter.title.trim().length() > 0) {
				chTitled++;
			}
		}
		// At least half the chapters need a non-blank title, e.g. 4 chapters with 1 titled give
		// 0.25 and standardToc false.
		if ((float) chTitled / (float) chapters.size() < 0.5) {
			standardToc = false;
		}
	}
	
	/**
	 * Reads back every key parseBook writes; a missing stat_length makes parseInt throw, so the
	 * restore returns false and the constructor leaves loaded false.
	 */
	private boolean restoreCache() 
	{
		try
		{
			Properties ecache = new Properties();
			File fcache = new File(getWorkDir(), "ecache.xml");
			
			try (FileInputStream fis = new FileInputStream(fcache)) {
				ecache.loadFromXML(fis);
			}
		
			this.baseUri = ecache.getProperty("epub_base");
			
			// Exportable Meta
			this.title = ecache.getProperty("meta_title");
			this.creator = ecache.getProperty("meta_creator");
			this.creatorFileAs = ecache.getProperty("meta_creator_fa");
			this.date = ecache.getProperty("meta_date");
			this.publisher = ecache.getProperty("meta_publisher");
			this.source = ecache.getProperty("meta_source");
			this.description = ecache.getProperty("meta_description");
			this.language = ecache.getProperty("meta_language");
			this.rights = ecache.getProperty("meta_rights");
			this.identifier = ecache.getProperty("meta_identifier");
			this.cover = ecache.getProperty("meta_cover");
			
			// Statistical Meta
			this.totalLength = Integer.parseInt(ecache.getProperty("stat_length"));
			
			// Standard Compliance Tests
			this.standardMeta = Boolean.parseBoolean(ecache.getProperty("standard_meta"));
			this.standardSpine = Boolean.parseBoolean(ecache.getProperty("standard_spine"));
			this.standardToc = Boolean.parseBoolean(ecache.getProperty("standard_toc"));
			
			Object deserialized = ObjectEncoder.deserialize(ecache.getProperty("spine"));
			// chapters is assigned only when the decoded value is an ArrayList.
			if (deserialized instanceof ArrayList<?>) {
				this.chapters = (ArrayList<Chapter>) deserialized;
			}
			
			return true;
		}
		catch (Exception e)
		{
			AppLog.logError("EPub", "restore", e);
		}
		
		return false;
	}

	private String getWorkDir()
	{
		// Each document gets its own folder, named by its ident, under the EPub root; extract,
		// parseBook and the cache all use it.
		return new File(getEpubDir(), document.getIdent()).getPath();
	}

	/**
	 * Sorts by spine position, then by the order of the NCX entry within that file.
	 */
	static public final class ChapterOrder implements Comparator<Chapter>
	{
		@Override
		public final int compare(Chapter ca, Chapter cb) 
		{
			int order = ca.spineIndex - cb.spineIndex;
			if (order == 0) {
				order = ca.subIndex - cb.subIndex;
			}

			return order;
		}
	}
	
	/*
	 * DOM Helpers
	 */
	
	static private String getText(Node node)
	{
		// Html.fromHtml strips markup that was escaped inside the text, e.g. content
		// &lt;b&gt;Hi&lt;/b&gt; reads as <b>Hi</b> and becomes Hi; a null node gives "".
		return (node != null) ? Html.fromHtml(node.getTextContent()).toString().trim() : "";
	}
	
	static private String getTextOr(Node node, String alternative)
	{
		String value = getText(node);
		// Blank counts as missing, since getText has already trimmed.
		return value.length() > 0 ? value : alternative;
	}
	
	static private String getAttrValue(Attr attr)
	{
		// Accepts null so that calls can wrap getAttr directly; an absent attribute reads as "".
		return (attr != null) ? attr.getValue().trim() : "";
	}
	
	/**
	 * Both paths are canonicalized, so .. segments and symlinks are resolved before the check. The
	 * file must lie strictly below root: root itself, or a sibling like /books/abc2 for root
	 * /books/abc, fails because of the appended separator.
	 */
	static private File resolveInside(String base, String child, String root) throws IOException
	{
		// Resolve a book-relative path, keeping it inside the book folder
		File file = new File(base, child);
		String rootPath = new File(root).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (! filePath.startsWith(rootPath + File.separator)) {
			throw new IOException("Path outside of book: " + child);
		}
		return file;
	}
	
	static private Node findElement(Document doc, String tagName, String tagUri)
	{
		// Find first matching node
		NodeList nodes = doc.getElementsByTagNameNS(tagUri, tagName);
		if (nodes != null && nodes.getLength() > 0) 
		{
			return nodes.item(0);
		}
		return null;
	}

	/**
	 * The match is a substring test, so any value containing the wanted text qualifies; with
	 * attrUri null only an attribute without a namespace matches.
	 */
	static private Node findElementByAttr(Document doc, String tagName, String tagUri, String attrName, String attrUri, String contains)
	{
		// Find the node whose attribute contains the text, else the first node
		Node element = null;
		
		NodeList nodes = doc.getElementsByTagNameNS(tagUri, tagName);
		if (nodes != null && nodes.getLength() > 0) 
		{
			// Preset to the first node, so callers get that node when no attribute matches.
			element = nodes.item(0);
			for (int ni = 0; ni < nodes.getLength(); ni++)
			{
				Node node = nodes.item(ni);
				if (! node.hasAttributes()) {
					continue;
				}
				
				NamedNodeMap attrs = node.getAttributes();
				Attr attr = (Attr) attrs.getNamedItemNS(attrUri, attrName);

				// The value only has to contain the wanted text
				if (attr != null && attr.getValue().contains(contains)) 
				{
					element = node;
					break;
				}
			}
		}
		
		return element;
	}
	
	static private Node findChildElement(Node node, String tagName, String tagUri)
	{
		// Get child node
		Node child = null;
		if (node != null)
		{
			// Callers pass navPoint elements taken from getElementsByTagNameNS, so the cast holds
			// for them.
			Element el = (Element) node;
			NodeList nodes = el.getElementsByTagNameNS(tagUri, tagName);
			if (nodes != null && nodes.getLength() > 0) {
				child = nodes.item(0);
			}		
		}

		return child;
	}

	static private Attr getAttr(Node node, String attrName, String attrUri)
	{
		if (node != null && node.hasAttributes())
		{
			NamedNodeMap attrs = node.getAttributes();
			// With attrUri null this finds only attributes without a namespace, e.g. href but not
			// opf:role.
			return (Attr) attrs.getNamedItemNS(attrUri, attrName);
		}
		return null;
	}
	
}
