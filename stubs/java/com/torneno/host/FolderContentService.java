/* Stand-in for the host platform's content store: folders and documents kept in a directory on disk. */
package com.torneno.host;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentList;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentVersion;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Each folder or document is a directory named by its id. Version n of it is n.properties (kind,
 * name, description, parent, extension, external file name) and, for a document, the file n.EXT.
 * The highest n is the current version; ids are handed out in order.
 */
public class FolderContentService implements ContentService {
    private static final String FOLDER = "folder", DOCUMENT = "document";

    private final File root;

    public FolderContentService(File root) {
        this.root = root;
        root.mkdirs();
    }

    @Override
    public Long create(Content content, Integer unique) throws InvalidContentException, AppianStorageException {
        return add(content, null);
    }

    private synchronized Long add(Content content, String externalFilename) throws InvalidContentException, AppianStorageException {
        if (content.getParent() != null && !FOLDER.equals(read(content.getParent(), currentVersion(content.getParent())).getProperty("kind"))) {
            throw new InvalidContentException("no folder " + content.getParent());
        }
        long id = 1;
        for (String name : root.list()) {
            if (name.matches("\\d+")) id = Math.max(id, Long.parseLong(name) + 1);
        }
        write(id, 1, content, externalFilename);
        return id;
    }

    @Override
    public synchronized ContentVersion createVersion(Content content, Integer unique) throws InvalidContentException, AppianStorageException {
        int current = currentVersion(content.getId());
        write(content.getId(), current + 1, content, read(content.getId(), current).getProperty("externalFilename"));
        return new ContentVersion(content.getId());
    }

    @Override
    public Content getVersion(Long id, Integer version) throws InvalidContentException, InvalidVersionException, AppianStorageException {
        int n = version(id, version);
        Properties p = read(id, n);
        Content content = FOLDER.equals(p.getProperty("kind")) ? new Content() : new Document();
        content.setId(id);
        content.setName(p.getProperty("name"));
        content.setDescription(p.getProperty("description"));
        if (p.getProperty("parent") != null) content.setParent(Long.valueOf(p.getProperty("parent")));
        if (content instanceof Document) {
            Document doc = (Document) content;
            doc.setExtension(p.getProperty("extension"));
            doc.setFile(file(id, n, doc.getExtension()));
        }
        return content;
    }

    /** An id reads the current version, so only the current version has one. */
    @Override
    public Long getVersionId(Long id, Integer version) throws InvalidContentException, InvalidVersionException, AppianStorageException {
        if (version(id, version) != currentVersion(id)) throw new InvalidVersionException("only the current version of " + id + " has an id");
        return id;
    }

    @Override
    public InputStream getDocumentInputStream(Long id) throws InvalidContentException, AppianStorageException {
        try {
            return new FileInputStream(download(id, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile());
        } catch (IOException | InvalidVersionException e) {
            throw storageError(e);
        }
    }

    @Override
    public Document[] download(Long id, Integer version, Boolean lock) throws InvalidContentException, InvalidVersionException, AppianStorageException {
        Content content = getVersion(id, version);
        if (!(content instanceof Document)) throw new InvalidContentException(id + " is not a document");
        return new Document[] { (Document) content };
    }

    @Override
    public synchronized void delete(Long id, Boolean forceDelete) throws InvalidContentException, AppianStorageException {
        currentVersion(id);
        try {
            FileUtils.deleteDirectory(dir(id));
        } catch (IOException e) {
            throw storageError(e);
        }
    }

    @Override
    public synchronized void deleteVersion(Long id, Integer version, Boolean forceDelete) throws InvalidContentException, InvalidVersionException,
            AppianStorageException {
        int n = version(id, version);
        if (n == 1 && currentVersion(id) == 1) {
            delete(id, forceDelete);
            return;
        }
        file(id, n, read(id, n).getProperty("extension")).delete();
        new File(dir(id), n + ".properties").delete();
    }

    @Override
    public String getExternalFilename(Long id) throws InvalidContentException, AppianStorageException {
        return read(id, currentVersion(id)).getProperty("externalFilename");
    }

    @Override
    public ContentList getContentList(Long[] ids, Integer typeMask) throws InvalidContentException, AppianStorageException {
        Content[] results = new Content[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try {
                results[i] = getVersion(ids[i], ContentConstants.VERSION_CURRENT);
            } catch (InvalidVersionException e) {
                throw new InvalidContentException(e.getMessage());
            }
        }
        return new ContentList(results);
    }

    /** Stores a copy of the file as a new document in the folder, named after the file without its extension. */
    public synchronized Long upload(File source, Long folder) throws InvalidContentException, AppianStorageException {
        String fileName = source.getName();
        int dot = fileName.lastIndexOf('.');
        Long id = add(new Document(folder, dot > 0 ? fileName.substring(0, dot) : fileName, dot > 0 ? fileName.substring(dot + 1) : null), fileName);
        try {
            Files.copy(source.toPath(), download(id, ContentConstants.VERSION_CURRENT, false)[0].accessAsReadOnlyFile().toPath());
        } catch (IOException | InvalidVersionException e) {
            throw storageError(e);
        }
        return id;
    }

    /** The id of the folder with this name, created when there is none. */
    public synchronized Long findOrCreateFolder(String name) throws InvalidContentException, AppianStorageException {
        for (String entry : root.list()) {
            if (entry.matches("\\d+")) {
                Long id = Long.valueOf(entry);
                Properties p = read(id, currentVersion(id));
                if (FOLDER.equals(p.getProperty("kind")) && name.equals(p.getProperty("name"))) return id;
            }
        }
        Content folder = new Content();
        folder.setName(name);
        return create(folder, ContentConstants.UNIQUE_NONE);
    }

    private void write(long id, int n, Content content, String externalFilename) throws AppianStorageException {
        Properties p = new Properties();
        p.setProperty("kind", content instanceof Document ? DOCUMENT : FOLDER);
        if (content.getName() != null) p.setProperty("name", content.getName());
        if (content.getDescription() != null) p.setProperty("description", content.getDescription());
        if (content.getParent() != null) p.setProperty("parent", content.getParent().toString());
        if (externalFilename != null) p.setProperty("externalFilename", externalFilename);
        if (content instanceof Document && ((Document) content).getExtension() != null) {
            p.setProperty("extension", ((Document) content).getExtension());
        }
        dir(id).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir(id), n + ".properties"))) {
            p.store(out, null);
        } catch (IOException e) {
            throw storageError(e);
        }
    }

    private Properties read(Long id, int n) throws AppianStorageException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir(id), n + ".properties"))) {
            p.load(in);
        } catch (IOException e) {
            throw storageError(e);
        }
        return p;
    }

    private int currentVersion(Long id) throws InvalidContentException {
        int current = 0;
        String[] names = id == null ? null : dir(id).list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("\\d+\\.properties")) current = Math.max(current, Integer.parseInt(name.substring(0, name.indexOf('.'))));
            }
        }
        if (current == 0) throw new InvalidContentException("no content " + id);
        return current;
    }

    private int version(Long id, Integer version) throws InvalidContentException, InvalidVersionException {
        int current = currentVersion(id);
        if (version == ContentConstants.VERSION_CURRENT) return current;
        if (version < 1 || !new File(dir(id), version + ".properties").exists()) throw new InvalidVersionException("no version " + version + " of " + id);
        return version;
    }

    private File dir(Long id) {
        return new File(root, id.toString());
    }

    private File file(Long id, int n, String extension) {
        return new File(dir(id), extension == null ? String.valueOf(n) : n + "." + extension);
    }

    private static AppianStorageException storageError(Exception cause) {
        AppianStorageException e = new AppianStorageException(cause.getMessage());
        e.initCause(cause);
        return e;
    }
}
