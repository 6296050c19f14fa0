package com.obvavik.resource;

import com.obvavik.base.WebSettings;
import com.obvavik.common.http.FileEntityInfo;
import com.obvavik.common.http.HttpHeaderUtils;
import com.obvavik.common.http.WebBundleTool;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and delivers bundles.
 *
 * <h3>Security and transactions</h3>
 * <p>For security, only the bundles stored in <code>/WEB-INF/cache/bundle</code> ca be
 * returned if a specific bundle name is requested.
 *
 * <p>This servlet will serve a bundle containing all the files listed in the
 * '<code>file</code>' parameter (can be repeated.)
 *
 * <p>For example, the URL:
 * <pre>/bundle/ps-com.js?file=/ps/js/common.js&file=/js/base.js&file=/js/social/tools.js</pre>
 * will serve the following files as a single script:
 * <ul>
 * <li><code>/ps/js/common.js</code></li>
 * <li><code>/js/base.js</code></li>
 * <li><code>/js/social/tools.js</code></li>
 * </ul>
 *
 * <p>The '<code>as</code>' parameter can be used to name the bundle, for example:
 * <pre>/bundle/?file=/js/base.js&file=/js/jquery/1.8.3.js&as=jquery-1.8.3.js</pre>
 *
 * <h3>Bundling</h3>
 * <p>Bundles are stored in <code>/WEB-INF/cache/bundle</code> so they can be
 * requested directly by name.
 *
 * <h3>Response header</h3>
 * <ul>
 * <li><code>Last-Modified</code>: the last modified date of the bundle.</li>
 * <li><code>Expires</code>: 2 years from now.</li>
 * <li><code>Vary</code>: <code>Accept-Encoding</code>.</li>
 * <li><code>Cache-Control</code>: <code>max-age=30days</code>, <code>no-transform</code>, <code>must-revalidate</code>.</li>
 * <li><code>ETag</code>: the entity tag of the bundle</li>
 * </ul>
 *
 *
 * <h3>Web settings</h3>
 * <ul>
 * <li><code>minimize</code>: <code>true</code> to minify scripts and styles, <code>false</code> otherwise - default is <code>false</code>.</li>
 * <li><code>gzip</code>: <code>true</code> to serve gzipped version of resources if client supports it - default is <code>true</code>.</li>
 * </ul>
 */
public final class BundleServlet extends HttpServlet {

	private static final long serialVersionUID = 3421423547814358910L;

	/**
	 * To log messages.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BundleServlet.class);

	/**
	 * Set Cache-Control to 30 days max (60 times 60 seconds times 24 hours times 30 days).
	 */
	private static final int MAX_AGE = 2592000;

	/**
	 * Root of the application.
	 */
	private File root = null;

	/**
	 * Location of bundles (WEB-INF/cache/bundle)
	 */
	private File bundles = null;

	@Override
	public void destroy() {
		this.root = null;
		this.bundles = null;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// With no config, root and bundles stay null.
		if (config != null) {
			ServletContext context = config.getServletContext();
			File webapp = new File(context.getRealPath("/"));
			if (!webapp.exists())
				throw new UnavailableException("Cannot create bundle servlet for '"+webapp+"': does not exist.");
			// Root of the application
			this.root = webapp;
			// Where to store bundles
			File webinf = new File(webapp, "WEB-INF");
			// Without a writable WEB-INF, bundles stays null and bundles are not cached.
			if (!webinf.exists() || !webinf.canWrite()) {
				LOGGER.error("Bundle: caching disabled, {} does not exists or no write permission", webinf);
			} else {
				File cache = new File(webinf, "cache");
				this.bundles = new File(cache, "bundle");
				this.bundles.mkdirs();
				LOGGER.debug("Bundle: bundles stored in {}", this.bundles);
			}
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		serveBundle(request, response, true);
	}

	@Override
	public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// HEAD goes through the same path as GET but never writes a body.
		serveBundle(request, response, false);
	}

	private void serveBundle(HttpServletRequest request, HttpServletResponse response, boolean content) throws IOException, ServletException {

		File bundle = null;

		// Get the bundle
		String path = request.getPathInfo();
		// No path info, or just "/", means the bundle is built from the "file" parameters.
		if (path == null || path.length() <= 1) {
			// Else create the bundle based on the files
			String[] filepaths = request.getParameterValues("file");
			WebBundleTool bundler = new WebBundleTool(this.bundles);
			// Relative bundle paths resolve against the servlet path under the application root.
			File virtual = new File(this.root, request.getServletPath()+"/");
			LOGGER.debug("Setting  virtual servlet to {}", virtual.getCanonicalPath());
			bundler.setVirtual(virtual);
			List<File> files = asList(filepaths);
			// Cannot create a bundle, bad request
			if (files.isEmpty()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No files to bundle.");
				return;
			}
			// Change the name for bundle if specified
			String name = request.getParameter("as");
			boolean min = WebSettings.get("minimize", false);
			bundle = bundler.bundle(files, name, min);
			LOGGER.debug("Creating  bundle {} from {}", bundle, files);
		} else if (isSafePath(path)) {
			LOGGER.debug("Retrieving bundle: {}", path);
			// Create the bundle from the file path if exists
			bundle = new File(this.bundles, path);
		} else {
			// Bundle stays null here, so the request ends with a 404.
			LOGGER.warn("Path to bundle {} considered unsafe", path);
		}

		if (bundle == null || !bundle.exists()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, request.getRequestURI());
			LOGGER.debug("Bundle not found: {}", bundle);
			return;
		}

		// Work out the mime type
		String contentType = bundle.getName().endsWith(".js")? "application/javascript" : "text/css";
		FileEntityInfo info = new FileEntityInfo(bundle, contentType);

		// Support for byteranges?
		if (request.getHeader("Range") != null) {
			// Ranges are not supported, so the full entity is always sent.
			response.setHeader("Accept-Ranges", "none");
		}

		response.setDateHeader("Last-Modified", info.getLastModified());
		response.setDateHeader("Expires", getExpiryDate());
		// Cache-Control
		response.setHeader("Cache-Control", "max-age="+MAX_AGE+", no-transform, must-revalidate");
		response.setHeader("ETag", info.getETag());
		// Content-Encoding
		response.setHeader("Vary", "Accept-Encoding");
		// Add Content-location header
		if (path == null || path.length() <= 1) {
			String location = bundle.getName();
			response.setHeader("Content-Location", location);
		}

		// Check if headers are correct
		if (!HttpHeaderUtils.checkIfHeaders(request, response, info)) {
			return;
		}

		boolean outputContent = content;
		// No content to output for empty bundles
		long contentLength = info.getContentLength();
		// An empty bundle gets headers only, even for GET.
		if (contentLength == 0L)
			outputContent = false;

		// Set content type and length
		response.setContentType(info.getMimeType()+";charset=utf-8");
		HttpHeaderUtils.setContentLength(response, contentLength);

		// Copy content to response
		if (outputContent) {
			Resource resource = new Resource(info.getFile());
			resource.loadContent();
			boolean gzip = WebSettings.get("gzip", true);
			// Can we compress the file?
			if (gzip && HttpHeaderUtils.acceptsGZipCompression(request) && resource.getContent() != null) {
				// If compression fails, the uncompressed content is sent with the original
				// headers.
				boolean ok = ResourceCompressor.compress(resource);
				if (ok) {
					response.setHeader("Content-Encoding", "gzip");
					// The gzip variant needs its own ETag so caches do not mix it with the
					// uncompressed one.
					response.setHeader("ETag", HttpHeaderUtils.getETagForGZip(info.getETag()));
					// Replaces the earlier length with the compressed size.
					response.setIntHeader("Content-Length", resource.getContent().length);
				}
			}
			// Copy content
			copyContent(resource, response);
		}
	}

	private void copyContent(Resource resource, HttpServletResponse response) throws IOException {
		// The content is held in memory
		byte[] buffer = resource.getContent();
		// Open the output stream only when there is content
		if (buffer != null) {
			ServletOutputStream out = response.getOutputStream();
			out.write(resource.getContent(), 0, buffer.length);
		}
	}

	private List<File> asList(String[] files) {
		// No "file" parameter yields an empty list, which leads to a 400.
		if (files == null) return Collections.emptyList();

		List<File> list = new ArrayList<File>(files.length);
		for (String f : files) {
			// Null, empty and nonexistent entries are skipped without a warning.
			if (f != null && !"".equals(f)) {
				File file = new File(this.root, f);
				if (file.exists()) {
					LOGGER.debug("Including file {}", file);
					if (isSafePath(file, this.root)) {
						list.add(file);
					} else {
						LOGGER.warn("Excluding file {} due to security restrictions on path.", file);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Canonical paths resolve "..". A file must lie under the root, and "WEB-INF" must not appear
	 * anywhere in its path. If resolution fails, the file is treated as not allowed.
	 */
	protected static boolean isSafePath(File file, File root) {
		try {
			String canonical = file.getCanonicalPath();
			String rootPath = root.getCanonicalPath();
			String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return (canonical.equals(rootPath) || canonical.startsWith(prefix)) && canonical.indexOf("WEB-INF") < 0;
		} catch (IOException ex) {
			return false;
		}
	}

	protected static boolean isSafePath(String path) {
		// Word characters, '-' and '/' are followed by an optional ".min" and an extension. For
		// example, "ps-com.min.js" matches, but "a.b.c.js" does not.
		return path.matches("[\\w\\-/]+(\\.min)?\\.\\w+");
	}

	private static long getExpiryDate() {
		Calendar calendar = Calendar.getInstance();
		// Two years ahead of now, matching the Expires header described above.
		calendar.roll(Calendar.YEAR, 2);
		return calendar.getTimeInMillis();
	}

}
