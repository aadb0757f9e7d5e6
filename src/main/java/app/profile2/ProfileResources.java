package app.profile2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import app.control.util.JsDecrypter;
import app.io.plist.TextIO;
import app.profile.model.DisplayDensity;
import app.resources.qualifier.DensityQualifier;
import app.resources.qualifier.Qualifier;
import app.resources.qualifier.QualifierSet;
import app.resources.qualifier.QualifierType;
import app.resources.qualifier.ResourceConfig;
import app.resources.qualifier.ResourceIndexReader;
import app.resources.qualifier.ResourceResolver;

import android.util.Base64;
import com.dalrovia.util.fileio.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a list of available resources with their corresponding resource configurations. The
 * stored resources are evaluated in a ResourceSource to determine the exact path of a given
 * resource, e.g. connection code.
 *
 * @property profileUri the URI of the profile from which to read resources
 * @property resourceSource the resource source with device and/or phone settings to use when
 *           reading resources
 */
public final class ProfileResources {
	private final ProfileUri profileUri;
	private final QualifierSet resourceSource;
	private final ResourceResolver index;

	/**
	 * @param profileUri the URI of the profile from which to read resources
	 * @param resourceSource the resource source with device and/or phone settings to use when
	 *                       reading resources
	 */
	public ProfileResources(ProfileUri profileUri, @Nullable QualifierSet resourceSource) {
		this.profileUri = profileUri;
		this.resourceSource = resourceSource;
		this.index = scanResources();

		// Heap limit in KiB, half of which caps the bitmap cache. Example: a 256 MiB heap gives
		// 262144 KiB and a cap of 131072 KiB, the same unit that BitmapCache.sizeOf returns.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		int maxCacheSize = maxMemory / 2;
		new BitmapCache(maxCacheSize, maxCacheSize);
	}

	/**
	 * Never throws for listing errors: any IOException, including UnsupportedEncodingException,
	 * leaves an empty resolver, so every later lookup resolves to nothing.
	 */
	private ResourceResolver scanResources() {
		ResourceResolver resources;
		try {
			resources = loadListing().build();
			logger.trace("Resources: " + resources);
		} catch (IOException e) {
			logger.error("Error scanning resources", e);
			resources = new ResourceResolver();
		}
		return resources;
	}

	private ResourceIndexReader loadListing() throws UnsupportedEncodingException {
		ResourceIndexReader builder;
		try {
			// A prebuilt res/INDEX takes precedence. Only its absence (FileNotFoundException)
			// triggers a directory scan; other read errors propagate.
			InputStream inputStream = profileUri.openStream("res/INDEX");
			logger.trace("Loading resource listing...");
			builder = ResourceIndexReader.read(inputStream);
		} catch (FileNotFoundException e) {
			logger.debug("Building resource listing...");
			builder = buildListing();
		}
		return builder;
	}

	private ResourceIndexReader buildListing() {
		ResourceIndexReader builder = new ResourceIndexReader();
		for (String resourceFolder : profileUri.listEntries("res")) {
			logger.trace("Scanning " + resourceFolder);
			for (String fileName : profileUri.listEntries("res/" + resourceFolder)) {
				logger.trace("  Adding " + fileName);
				builder.add(resourceFolder, fileName);
			}
		}
		return builder;
	}

	/**
	 * Read connection code. If there are both encoded and unencoded files, unencoded files will
	 * be preferred.
	 */
	@Nullable
	public String readConnection(String connectionId) throws IOException {
		// code.js wins over code.enc. Null means neither resolved to a readable file.
		String path = findCodePath(connectionId);

		if (path != null) {
			InputStream inputStream = profileUri.openStream(path);
			String connectionCode = TextIO.readText(inputStream);

			// Encoded text is discarded and the same file is re-read as raw bytes, so the caller
			// receives Base64 of the file contents rather than the text.
			if (JsDecrypter.isEncoded(connectionCode)) {
				connectionCode = decodeBytes(connectionId);
			}

			return connectionCode;
		} else {
			return null;
		}
	}

	private String decodeBytes(String connectionId) throws IOException {
		byte[] bytes = readBytes(connectionId);
		// Callers get text even for binary content; the bytes are not decoded here.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	@Nullable
	public byte[] readBytes(String connectionId) throws IOException {
		ByteArrayOutputStream outputStream = null;

		try {
			String path = findCodePath(connectionId);

			// Null, not an exception, when no connection file exists for this id.
			if (path == null) {
				return null;
			}
			InputStream inputStream = profileUri.openStream(path);
			outputStream = new ByteArrayOutputStream();
			StreamUtils.copyAndClose(inputStream, outputStream, true, false);

			return outputStream.toByteArray();

		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	@Nullable
	private String findCodePath(String connectionId) {
		// code.enc is only consulted when code.js does not resolve or cannot be opened.
		ResourceEntry resource = resolve("connection", "code.js", connectionId);
		if (exists(resource)) {
			return resource != null ? resource.getPath() : null;
		} else {
			resource = resolve("connection", "code.enc", connectionId);
			if (exists(resource)) {
				return resource != null ? resource.getPath() : null;
			}
		}
		return null;
	}

	@Nullable
	private ResourceEntry resolve(String type, String name, String variant) {
		// resourceSource may be null; the index alone picks the best-matching folder.
		ResourceConfig folder = index.find(type, name, variant, resourceSource);
		if (folder != null) {
			// Built as "res/<folder>/<name>", relative to the profile directory.
			String path = "res/" + folder.asString() + "/" + name;
			return new ResourceEntry(folder, path);

		} else {
			return null;
		}
	}

	/**
	 * Existence means the file can be opened. A failed close is ignored because the open already
	 * proved the file is there.
	 */
	private boolean exists(@Nullable ResourceEntry resource) {
		if (resource == null) {
			return false;
		}

		InputStream stream;
		try {
			stream = profileUri.openStream(resource.getPath());
		} catch (FileNotFoundException e) {
			return false;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// Ignore
		}
		return true;
	}

	private static final Logger logger = LoggerFactory.getLogger("ProfileResources");

	/**
	 * Important implementation detail: must override hashCode() and equals() for cache to work
	 */
	static final class CacheKey {
		/**
		 * All three fields take part in equals and hashCode. resourceName and density must be
		 * non-null before hashCode is called.
		 */
		private String resourceName;
		private String density;
		private @Nullable String qualifier;

		private transient int hash;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CacheKey) {
				CacheKey other = (CacheKey) obj;
				return Objects.equals(resourceName, other.resourceName) && Objects.equals(density, other.density)
						&& Objects.equals(qualifier, other.qualifier);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Computed once and cached. A key whose real hash is 0 is recomputed on every call.
			if (hash == 0) {
				hash = ((168317 + resourceName.hashCode()) * 9901 + density.hashCode()) * 9901
						+ (qualifier == null ? 0 : qualifier.hashCode());
			}
			return hash;
		}
	}

	/**
	 * LRU cache measured in KiB, not entry count.
	 */
	public static final class BitmapCache extends LruCache<CacheKey, CachedBitmap> {
		BitmapCache(int initialCapacity, int size) {
			super(size);
		}

		@Override
		protected int sizeOf(CacheKey key, CachedBitmap value) {
			// Entries without a drawable cost nothing toward the cap.
			if (value.getDrawable() == null) {
				return 0;
			}
			Bitmap bitmap = value.getDrawable().getBitmap();
			// Pixel bytes in KiB, rounded down. Example: 400 row bytes × 100 rows = 40000 bytes,
			// giving 39.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	}

	static final class CachedBitmap {
		@Nullable
		private BitmapDrawable drawable;

		@Nullable
		public BitmapDrawable getDrawable() {
			return drawable;
		}
	}

	/**
	 * A resource folder qualified with a density and a path.
	 *
	 * @property folder the ResourceFolder object representing the folder
	 * @property path the path of the resource in the profile
	 */
	private static final class ResourceEntry {
		/**
		 * Equality and hash use both folder and path.
		 */
		private final ResourceConfig folder;
		private final String path;

		public ResourceEntry(ResourceConfig qualifiedFolder, String path) {
			this.folder = qualifiedFolder;
			this.path = path;
		}

		/**
		 * Returns the path of the resource in the profile.
		 */
		public String getPath() {
			return path;
		}

		/**
		 * Returns the density of the resource folder.
		 */
		public DisplayDensity getDensity() {
			DisplayDensity density;
			// Falls back to MDPI when the folder has no density qualifier, the qualifier is not a
			// DensityQualifier, or its value is null.
			Qualifier qualifier = folder.getQualifier(QualifierType.DISPLAY_DENSITY);
			qualifier = qualifier instanceof DensityQualifier ? qualifier : null;

			if (qualifier != null && (density = (DisplayDensity) qualifier.getValue()) != null) {
				return density;
			} else {
				return DisplayDensity.MDPI;
			}
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (obj instanceof ResourceEntry) {
				ResourceEntry other = (ResourceEntry) obj;
				return Objects.equals(folder, other.folder) && Objects.equals(path, other.path);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return folder.hashCode() * 9901 + path.hashCode();
		}

		@Override
		public String toString() {
			return getDensity() + ":" + path;
		}
	}
}
